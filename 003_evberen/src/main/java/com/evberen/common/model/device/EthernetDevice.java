/*
 * Network identity for a device, with the ID type chosen by the implementer; implementers notify
 * under the PROP_ keys.
 */
package com.evberen.common.model.device;

import java.net.InetAddress;

public interface EthernetDevice<T>
{
	static final String PROP_UNIQUE_NETWORK_ID = "uniqueNetworkId";
	static final String PROP_IP_ADDRESS = "ipAddress";
	
	T getUniqueNetworkId();
	void setUniqueNetworkId(T uniqueNetworkId);
	
	InetAddress getIPAddress();
	void setIPAddress(InetAddress ipAddress);
}
