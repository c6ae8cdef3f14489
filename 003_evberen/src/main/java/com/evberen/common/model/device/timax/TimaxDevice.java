package com.evberen.common.model.device.timax;

import com.evberen.common.model.device.DanteDevice;
import com.evberen.common.model.device.Device;
import com.evberen.common.model.device.EthernetDevice;
import com.evberen.common.model.device.EthernetDeviceBase;

import java.net.InetAddress;

import javax.inject.Inject;

/**
 * Represents a TiMAX device (which is a type of device (common), and it is both ethernet and dante enabled).
 *
 */
public class TimaxDevice extends Device implements EthernetDevice<String>, DanteDevice {

    public static final String PROP_TEMPERATURE = "temperature";

    /**
     * Injected, so it is null until the injector fills the fields; every ethernet getter and
     * setter below depends on it.
     */
    @Inject
    private EthernetDeviceBase<String> ethDevice;							// A composite over the ethernet enabled device.
    private final TimaxDeviceType type;												// The type.
    private int temperature;

    /**
     * Constructor.
     *
     * @param id the id
     * @param type the type
     */
    public TimaxDevice(long id, TimaxDeviceType type) {
        super(id);
        this.type = type;
    }

    @Override
    public TimaxDeviceType getType() {
        return type;
    }

    @Override
    public TimaxDeviceFamily getFamily() {
        // Never null-checked; a null type passed to the constructor fails here with a
        // NullPointerException.
        return type.getFamily();
    }

    @Override
    public String getUniqueNetworkId() {
        return ethDevice.getUniqueNetworkId();
    }

    @Override
    public void setUniqueNetworkId(String serialNo) {
        // The old value is read before the set so the change notification can carry both old and
        // new serial numbers.
        String oldSerialNo = ethDevice.getUniqueNetworkId();
        ethDevice.setUniqueNetworkId(serialNo);
        notifySet("uniqueNetworkId", oldSerialNo, serialNo);
    }

    @Override public InetAddress getIPAddress() {
        return ethDevice.getIPAddress();
    }

    @Override public void setIPAddress(InetAddress ipAddress) {
        // Same order as the serial number: capture the old address first, then delegate, then
        // notify.
        InetAddress oldIpAddress = ethDevice.getIPAddress();
        ethDevice.setIPAddress(ipAddress);
        notifySet("ipAddress", oldIpAddress, ipAddress);
    }

    @Override
    public void locate() {
        //how to locate something on the network?
        //use XML and mac address to define?
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        int oldTemp = this.temperature;
        this.temperature = temperature;
        // The property name comes from the public constant so that listeners can match on it
        // rather than on a literal.
        notifySet(PROP_TEMPERATURE, oldTemp, temperature);
    }

}
