package com.evberen.common.model.device.timax;

import com.evberen.common.model.device.DeviceType;

public enum  TimaxDeviceType implements DeviceType {

    /**
     * Name and xml spec id are both "FOH"; the spec id must match a device spec entry in the xml
     * data files.
     */
    FOH("FOH", TimaxDeviceFamily.TIMAX2, "FOH")
    ;

    private String 						name;
    private TimaxDeviceFamily 	family;
    private String							xmlSpecId;	//refers to the device spec within the xml data files.

    /**
     * Constructor.
     *
     * @param name the name
     * @param family the family
     * @param xmlSpecId the xml spec id
     */
    private TimaxDeviceType(String name, TimaxDeviceFamily family, String xmlSpecId) {
        this.name = name;
        this.family = family;
        this.xmlSpecId = xmlSpecId;
    }

    /**
     * Gets the friendly name.
     *
     * @return the friendly name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @return the family
     */
    public TimaxDeviceFamily getFamily() {
        return family;
    }

    /**
     * @return the xml spec id
     */
    @Override
    public String getXmlSpecId() {
        return xmlSpecId;
    }

    /**
     * Returns the name of the TimaxDeviceType.
     */
    @Override
    public String toString() {
        // Returns the friendly name rather than the constant name, so display and string lookups
        // see "FOH", not the enum identifier.
        return name;
    }

}
