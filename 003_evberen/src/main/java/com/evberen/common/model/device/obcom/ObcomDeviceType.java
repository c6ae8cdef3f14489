/*
 * Fixed catalogue of Obcom models keyed by numeric model number, each with a display name, a
 * family and an XML spec ID; getForObcomModelNumber maps a reported number back to its entry.
 */
package com.evberen.common.model.device.obcom;

import com.evberen.common.model.device.DeviceType;

import java.util.Arrays;

public enum ObcomDeviceType implements DeviceType
{
	IK42(3520, "iK42", ObcomDeviceFamily.IKON, "IK42"),
	IK81(3521, "iK81", ObcomDeviceFamily.IKON, "IK81"),
	DX40(3522, "DX4.0", ObcomDeviceFamily.CONTROLLER, "DX40"),
	/**
	 * IK42, IK41 and DOCKER share the spec ID "IK42", so a spec ID does not identify a single
	 * type.
	 */
	IK41(3967, "iK41", ObcomDeviceFamily.IKON, "IK42"),
	DOCKER(3723, "DOCKER", ObcomDeviceFamily.CONTROLLER, "IK42");

	private int obcomModelNumber;
	private String name;
	private ObcomDeviceFamily family;
	private String xmlSpecId;

	ObcomDeviceType(int obcomModelNumber, String name, ObcomDeviceFamily family, String xmlSpecId)
	{
		this.obcomModelNumber = obcomModelNumber;
		this.name = name;
		this.family = family;
		this.xmlSpecId = xmlSpecId;
	}
	
	public int getObcomModelNumber()
	{
		return obcomModelNumber;
	}

	@Override
	public String getName()
	{
		return name;
	}

	public ObcomDeviceFamily getFamily()
	{
		return family;
	}

	@Override
	public String getXmlSpecId()
	{
		return xmlSpecId;
	}

	public static ObcomDeviceType getForObcomModelNumber(int obcomModelNumber)
	{
		// Linear scan in declaration order: 3967 returns IK41, and a number not in the list
		// returns null.
		return Arrays.stream(ObcomDeviceType.values())
				.filter(type -> type.getObcomModelNumber() == obcomModelNumber)
				.findFirst()
				.orElse(null);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
