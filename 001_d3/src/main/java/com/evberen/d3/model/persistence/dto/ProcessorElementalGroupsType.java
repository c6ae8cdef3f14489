package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Pairs a free-text type tag with its data, written in the order type then data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessorElementalGroupsType", propOrder = {
    "type",
    "data"
})
public class ProcessorElementalGroupsType {

    // Plain string with no enum check, so any value read from the file is kept as it is.
    protected String type;
    // Null when the data element is missing, so callers must check for null before reading
    // boxResolution.
    protected ProcessorElementalGroupsDataType data;

    /**
     * Gets the value of the type property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the data property.
     *
     * @return
     *     possible object is
     *     {@link ProcessorElementalGroupsDataType }
     *
     */
    public ProcessorElementalGroupsDataType getData() {
        return data;
    }

    /**
     * Sets the value of the data property.
     *
     * @param value
     *     allowed object is
     *     {@link ProcessorElementalGroupsDataType }
     *
     */
    public void setData(ProcessorElementalGroupsDataType value) {
        this.data = value;
    }

}
