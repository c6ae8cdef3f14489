/*
 * Declares no members, so implementing it adds no methods.
 */
package com.evberen.common.model.device;

public interface USBDevice
{
}
