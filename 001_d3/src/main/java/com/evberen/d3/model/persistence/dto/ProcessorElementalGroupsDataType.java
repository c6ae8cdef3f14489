package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The order of the properties in propOrder fixes the element order in the XML, and JAXB binds the
 * fields directly rather than going through the getters and setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessorElementalGroupsDataType", propOrder = {
    "boxResolution"
})
public class ProcessorElementalGroupsDataType {

    // Optional in the schema, so this field stays null when the element is absent from the file.
    protected BoxResolutionType boxResolution;

    /**
     * Gets the value of the boxResolution property.
     *
     * @return
     *     possible object is
     *     {@link BoxResolutionType }
     *
     */
    public BoxResolutionType getBoxResolution() {
        return boxResolution;
    }

    /**
     * Sets the value of the boxResolution property.
     *
     * @param value
     *     allowed object is
     *     {@link BoxResolutionType }
     *
     */
    public void setBoxResolution(BoxResolutionType value) {
        this.boxResolution = value;
    }

}
