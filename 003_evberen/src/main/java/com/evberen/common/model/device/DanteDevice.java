package com.evberen.common.model.device;

/**
 * Marker interface with no members; implementing it only tags a device type.
 */
public interface DanteDevice
{
	//nothing to declare here
}
