/*
 * Each constant carries a display name fixed in its constructor; getName returns that text, which
 * can differ from the constant's identifier.
 */
package com.evberen.common.model.device.mandolin;

import com.evberen.common.model.device.DeviceFamily;

/**
 * The Mandolin product lines.
 */
public enum MandolinDeviceFamily implements DeviceFamily
{
	CDD_LIVE("CDD-LIVE"),
	SX_SERIES("SX Series");

	private final String name;

	private MandolinDeviceFamily(String name)
	{
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}
}
