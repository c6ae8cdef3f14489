/*
 * Every family constant stores its display text once; getName returns it, and that text differs
 * from the constant's identifier in letter case.
 */
package com.evberen.common.model.device.obcom;

import com.evberen.common.model.device.DeviceFamily;

/**
 * The Obcom product lines: amplifiers and controllers.
 */
public enum ObcomDeviceFamily implements DeviceFamily
{
	IKON("iKON"),
	CONTROLLER("Controller");

	private final String name;

	private ObcomDeviceFamily(String name)
	{
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}
}
