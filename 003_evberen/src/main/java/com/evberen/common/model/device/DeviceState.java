/*
 * Connection state held by a Device, which starts as OFFLINE.
 */
package com.evberen.common.model.device;

public enum DeviceState 
{
	ONLINE,
	OFFLINE,
	VIRTUAL
}
