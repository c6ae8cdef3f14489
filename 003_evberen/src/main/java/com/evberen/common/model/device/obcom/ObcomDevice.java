/*
 * Device model for Obcom hardware, whose unique network ID is an Integer handle. The network ID
 * and the IP address are delegated to an injected EthernetDeviceBase. The device ID strings, three
 * link-up flags and the vunet byte array are held in this class, and each of their setters saves
 * the old value, stores the new one and notifies under its PROP_ key. locate only sends a
 * false-to-true notification under PROP_LOCATE. Snapshot slot one is read and written without any
 * notification.
 */
package com.evberen.common.model.device.obcom;

import com.evberen.common.model.device.DanteDevice;
import com.evberen.common.model.device.Device;
import com.evberen.common.model.device.EthernetDevice;
import com.evberen.common.model.device.EthernetDeviceBase;

import java.net.InetAddress;

import javax.inject.Inject;

public class ObcomDevice extends Device implements EthernetDevice<Integer>, DanteDevice
{
	public static final String PROP_DEVICE_ID_LOCATION = "deviceIdLocation";
	public static final String PROP_DEVICE_ID_POSITION = "deviceIdPosition";
	public static final String PROP_AES_LINK_UP_12 = "aesLinkUp12";
	public static final String PROP_AES_LINK_UP_34 = "aesLinkUp34";
	public static final String PROP_LINDEX_LINK_UP = "lindexLinkUp";
	public static final String PROP_VUNET_DATA = "vunetData";
	
	/**
	 * Set only by injection; the network getters and setters throw NullPointerException if called
	 * before it is filled.
	 */
	@Inject
	private EthernetDeviceBase<Integer> ethDevice;
	private final ObcomDeviceType type;
	private String deviceIdLocation;
	private String deviceIdPosition;
	private boolean aesLinkUp12;
	private boolean aesLinkUp34;
	private boolean lindexLinkUp;
	private byte[] vunetData;
	/**
	 * Both arrays get 20 slots in the constructor; the accessors below read and write slot 0.
	 */
	private final byte[][] snapshotData;
	private final String[] snapshotName;

	public ObcomDevice(long id, ObcomDeviceType type)
	{
		super(id);
		this.type = type;
		this.snapshotName = new String[20];
		this.snapshotData = new byte[20][];
	}

	@Override
	public ObcomDeviceType getType()
	{
		return type;
	}

	@Override
	public ObcomDeviceFamily getFamily()
	{
		return type.getFamily();
	}

	@Override
	public Integer getUniqueNetworkId()
	{
		return ethDevice.getUniqueNetworkId();
	}

	@Override
	public void setUniqueNetworkId(Integer obcomHandleId)
	{
		// Read before the write so that the notification carries the previous handle.
		Integer oldObcomHandleId = ethDevice.getUniqueNetworkId();
		ethDevice.setUniqueNetworkId(obcomHandleId);
		notifySet(PROP_UNIQUE_NETWORK_ID, oldObcomHandleId, obcomHandleId);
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

	public String getDeviceIdLocation()
	{
		return deviceIdLocation;
	}

	public void setDeviceIdLocation(String deviceIdLocation)
	{
		String oldDeviceIdLocation = this.deviceIdLocation;
		this.deviceIdLocation = deviceIdLocation;
		notifySet(PROP_DEVICE_ID_LOCATION, oldDeviceIdLocation, deviceIdLocation);
	}

	public String getDeviceIdPosition()
	{
		return deviceIdPosition;
	}

	public void setDeviceIdPosition(String deviceIdPosition)
	{
		String oldDeviceIdPosition = this.deviceIdPosition;
		this.deviceIdPosition = deviceIdPosition;
		notifySet(PROP_DEVICE_ID_POSITION, oldDeviceIdPosition, deviceIdPosition);
	}

	@Override
	public void locate()
	{
		// No field records the locate request; the same false-to-true pair is sent on every call.
		notifySet(PROP_LOCATE, false, true);
	}

	public boolean isAesLinkUp12()
	{
		return aesLinkUp12;
	}

	public void setAesLinkUp12(boolean aesLinkUp12)
	{
		boolean oldAesLinkUp12 = this.aesLinkUp12;
		this.aesLinkUp12 = aesLinkUp12;
		notifySet(PROP_AES_LINK_UP_12, oldAesLinkUp12, aesLinkUp12);
	}

	public boolean isAesLinkUp34()
	{
		return aesLinkUp34;
	}

	public void setAesLinkUp34(boolean aesLinkUp34)
	{
		boolean oldAesLinkUp34 = this.aesLinkUp34;
		this.aesLinkUp34 = aesLinkUp34;
		notifySet(PROP_AES_LINK_UP_34, oldAesLinkUp34, aesLinkUp34);
	}

	public boolean isLindexLinkUp()
	{
		return lindexLinkUp;
	}

	public void setLindexLinkUp(boolean lindexLinkUp)
	{
		boolean oldLindexLinkUp = this.lindexLinkUp;
		this.lindexLinkUp = lindexLinkUp;
		notifySet(PROP_LINDEX_LINK_UP, oldLindexLinkUp, lindexLinkUp);
	}

	public byte[] getVunetData()
	{
		return vunetData;
	}
	
	public void setVunetData(byte[] vunetData)
	{
		// The array reference is stored as given, without copying, so later edits to the caller's
		// array change the stored data without a notification.
		byte[] oldVunetData = this.vunetData;
		this.vunetData = vunetData;
		notifySet(PROP_VUNET_DATA, oldVunetData, vunetData);
	}

	public byte[] getSnapshotData1()
	{
		return snapshotData[0];
	}

	public void setSnapshotData1(byte[] snapshotData)
	{
		// Unlike the other setters, this one sends no notification, so listeners are not told of
		// snapshot changes.
		this.snapshotData[0] = snapshotData;
	}

	public String getSnapshotName1()
	{
		return snapshotName[0];
	}

	public void setSnapshotName1(String name)
	{
		this.snapshotName[0] = name;
	}
}
