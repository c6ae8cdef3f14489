package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Pairs a free-text type tag with its data, written in the order type then data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceOptimisationType", propOrder = {
    "type",
    "data"
})
public class SliceOptimisationType {

    // Not checked against any enum, so any string from the file is accepted.
    protected String type;
    // Null when the data element is missing, so callers must check before reading it.
    protected SliceOptimisationDataType data;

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
     *     {@link SliceOptimisationDataType }
     *
     */
    public SliceOptimisationDataType getData() {
        return data;
    }

    /**
     * Sets the value of the data property.
     *
     * @param value
     *     allowed object is
     *     {@link SliceOptimisationDataType }
     *
     */
    public void setData(SliceOptimisationDataType value) {
        this.data = value;
    }

}
