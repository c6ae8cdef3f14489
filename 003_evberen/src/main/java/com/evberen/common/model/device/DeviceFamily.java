package com.evberen.common.model.device;

/**
 * Implemented by each product line's family.
 */
public interface DeviceFamily
{
	/**
	 * @return The device family name.
	 */
	String getName();
}
