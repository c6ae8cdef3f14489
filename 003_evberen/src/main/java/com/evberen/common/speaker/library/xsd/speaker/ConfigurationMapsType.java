package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one ConfigurationMapType per configurationMap element, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationMapsType", propOrder = {
    "configurationMap"
})
public class ConfigurationMapsType {

    @XmlElement(required = true)
    protected List<ConfigurationMapType> configurationMap;

    /**
     * Gets the value of the configurationMap property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the configurationMap property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getConfigurationMap().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link ConfigurationMapType }
     *
     *
     * @return
     *     The value of the configurationMap property.
     */
    public List<ConfigurationMapType> getConfigurationMap() {
        // The live list is created on first call, so adding through the getter is the only way to
        // fill it.
        if (configurationMap == null) {
            configurationMap = new ArrayList<>();
        }
        return this.configurationMap;
    }

}
