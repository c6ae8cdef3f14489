/*
 * Declares exactly one family; its getName returns the display text passed to the constructor, not
 * the constant's identifier.
 */
package com.evberen.common.model.device.timax;

import com.evberen.common.model.device.DeviceFamily;

/**
 * The TiMAX product lines.
 */
public enum TimaxDeviceFamily implements DeviceFamily
{
	TIMAX2("TiMax2");

	private final String name;

	private TimaxDeviceFamily(String name)
	{
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}
}
