package com.evberen.common.model.device;

/**
 * Implemented by enums of concrete models.
 */
public interface DeviceType
{
	/**
	 * @return The device name.
	 */
	String getName();
	
	/**
	 * Several models can share one spec id.
	 */
	String getXmlSpecId();
}
