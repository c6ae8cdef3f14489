package com.evberen.common.model.device;

import java.net.InetAddress;

/**
 * Holds the network identity of an ethernet device; the device classes delegate to it and send
 * the change notifications themselves.
 */
public class EthernetDeviceBase<T> implements EthernetDevice<T>
{
	/**
	 * Setters only store; no change notification is sent from here.
	 */
	private T uniqueNetworkId;
	private InetAddress ipAddress;

	@Override
	public T getUniqueNetworkId()
	{
		return uniqueNetworkId;
	}

	@Override
	public void setUniqueNetworkId(T uniqueNetworkId)
	{
		this.uniqueNetworkId = uniqueNetworkId;
	}

	@Override
	public InetAddress getIPAddress()
	{
		return ipAddress;
	}

	@Override
	public void setIPAddress(InetAddress ipAddress)
	{
		this.ipAddress = ipAddress;
	}
}
