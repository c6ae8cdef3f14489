/*
 * Fixed catalogue of Mandolin models, each tying a DNS model string to a display name, a family
 * and an XML spec ID; getForDnsModel maps a discovered model string back to its entry.
 */
package com.evberen.common.model.device.mandolin;

import com.evberen.common.model.device.DeviceType;

import java.util.Arrays;

public enum MandolinDeviceType implements DeviceType
{
	CDDL_8("CDD-L8", "CDD-LIVE 8", MandolinDeviceFamily.CDD_LIVE, "CDDL"),
	CDDL_12("CDD-L12", "CDD-LIVE 12", MandolinDeviceFamily.CDD_LIVE, "CDDL"),
	CDDL_15("CDD-L15", "CDD-LIVE 15", MandolinDeviceFamily.CDD_LIVE, "CDDL"),
	SXP_118("CSX-L118", "SXP118", MandolinDeviceFamily.SX_SERIES, "SXP"),
	SXP_218("CSX-L218", "SXP218", MandolinDeviceFamily.SX_SERIES, "SXP"),
	/**
	 * The -NU entries share display name, family and spec ID with their plain counterparts and
	 * differ only in the DNS model string.
	 */
	CDDL_8_NU("CDD-L8-NU", "CDD-LIVE 8", MandolinDeviceFamily.CDD_LIVE, "CDDL"),
	CDDL_12_NU("CDD-L12-NU", "CDD-LIVE 12", MandolinDeviceFamily.CDD_LIVE, "CDDL"),
	CDDL_15_NU("CDD-L15-NU", "CDD-LIVE 15", MandolinDeviceFamily.CDD_LIVE, "CDDL"),
	SXP_118_NU("CSX-L118-NU", "SXP118", MandolinDeviceFamily.SX_SERIES, "SXP"),
	SXP_218_NU("CSX-L218-NU", "SXP218", MandolinDeviceFamily.SX_SERIES, "SXP");

	private String dnsModel;
	private String name;
	private MandolinDeviceFamily family;
	private String xmlSpecId;

	MandolinDeviceType(String dnsModel, String name, MandolinDeviceFamily family, String xmlSpecId)
	{
		this.dnsModel = dnsModel;
		this.name = name;
		this.family = family;
		this.xmlSpecId = xmlSpecId;
	}
	
	public String getDnsModel()
	{
		return dnsModel;
	}

	@Override
	public String getName()
	{
		return name;
	}

	public MandolinDeviceFamily getFamily()
	{
		return family;
	}

	@Override
	public String getXmlSpecId()
	{
		return xmlSpecId;
	}

	public static MandolinDeviceType getForDnsModel(String dnsModel)
	{
		// Case-insensitive linear scan in declaration order: "cdd-l8-nu" returns CDDL_8_NU, while
		// an unknown string or null matches nothing and gives null.
		return Arrays.stream(MandolinDeviceType.values())
				.filter(type -> type.getDnsModel().equalsIgnoreCase(dnsModel))
				.findFirst()
				.orElse(null);
	}

	@Override
	public String toString()
	{
		// Returns the display name, so CDDL_8 and CDDL_8_NU print alike.
		return name;
	}
}
