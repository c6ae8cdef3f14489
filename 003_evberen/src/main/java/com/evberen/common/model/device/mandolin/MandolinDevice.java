/*
 * Device model for the Mandolin types, whose unique network ID is a Long. The ID and the IP
 * address are stored in an injected EthernetDeviceBase; each of their setters reads the old value
 * from it, writes the new one, then notifies under the EthernetDevice property key. The family
 * always comes from the device type, and the front LED mode is held in this class with its own
 * notification.
 */
package com.evberen.common.model.device.mandolin;

import com.evberen.common.model.device.DanteDevice;
import com.evberen.common.model.device.Device;
import com.evberen.common.model.device.EthernetDevice;
import com.evberen.common.model.device.EthernetDeviceBase;
import com.evberen.common.model.filters.mandolin.base.MandolinLedMode;

import java.net.InetAddress;

import javax.inject.Inject;

public class MandolinDevice extends Device implements EthernetDevice<Long>, DanteDevice
{
	public static final String PROP_FRONT_LED_MODE = "frontLedMode";

	/**
	 * Never assigned in this class; the injector must fill it before any network getter or setter
	 * runs.
	 */
	@Inject
	private EthernetDeviceBase<Long> ethDevice;
	private final MandolinDeviceType type;
	private MandolinLedMode frontLedMode;
	
	public MandolinDevice(long id, MandolinDeviceType type)
	{
		super(id);
		this.type = type;
	}

	@Override
	public MandolinDeviceType getType()
	{
		return type;
	}
	
	@Override
	public MandolinDeviceFamily getFamily()
	{
		return type.getFamily();
	}
	
	@Override
	public Long getUniqueNetworkId()
	{
		return ethDevice.getUniqueNetworkId();
	}

	@Override
	public void setUniqueNetworkId(Long macAddress)
	{
		// Read before the write so that the notification carries the previous ID.
		Long oldMacAddress = ethDevice.getUniqueNetworkId();
		ethDevice.setUniqueNetworkId(macAddress);
		notifySet(PROP_UNIQUE_NETWORK_ID, oldMacAddress, macAddress);
	}

	@Override
	public InetAddress getIPAddress()
	{
		return ethDevice.getIPAddress();
	}

	@Override
	public void setIPAddress(InetAddress ipAddress)
	{
		InetAddress oldIpAddress = ethDevice.getIPAddress();
		ethDevice.setIPAddress(ipAddress);
		notifySet(PROP_IP_ADDRESS, oldIpAddress, ipAddress);
	}

	@Override
	public void locate()
	{
		// TODO: Locate?
	}
	
	public void setFrontLedMode(MandolinLedMode frontLedMode)
	{
		MandolinLedMode oldMode = this.frontLedMode;
		this.frontLedMode = frontLedMode;
		notifySet(PROP_FRONT_LED_MODE, oldMode, frontLedMode);
	}
	
	public MandolinLedMode getFrontLedMode()
	{
		return frontLedMode;
	}
}
