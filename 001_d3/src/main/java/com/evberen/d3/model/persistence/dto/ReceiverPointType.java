package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The elements are written in the order name, position, selected, zone.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverPointType", propOrder = {
    "name",
    "position",
    "selected",
    "zone"
})
public class ReceiverPointType {

    // Optional, so it may be null after unmarshalling.
    protected String name;
    // Required in the schema, but it can still be null if the input file leaves it out.
    @XmlElement(required = true)
    protected Point3DType position;
    // A primitive boolean, so a missing element reads as false.
    protected boolean selected;
    // Written as the name of the enum constant.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected CoverageZoneEnum zone;

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the position property.
     *
     * @return
     *     possible object is
     *     {@link Point3DType }
     *
     */
    public Point3DType getPosition() {
        return position;
    }

    /**
     * Sets the value of the position property.
     *
     * @param value
     *     allowed object is
     *     {@link Point3DType }
     *
     */
    public void setPosition(Point3DType value) {
        this.position = value;
    }

    /**
     * Gets the value of the selected property.
     *
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Sets the value of the selected property.
     *
     */
    public void setSelected(boolean value) {
        this.selected = value;
    }

    /**
     * Gets the value of the zone property.
     *
     * @return
     *     possible object is
     *     {@link CoverageZoneEnum }
     *
     */
    public CoverageZoneEnum getZone() {
        return zone;
    }

    /**
     * Sets the value of the zone property.
     *
     * @param value
     *     allowed object is
     *     {@link CoverageZoneEnum }
     *
     */
    public void setZone(CoverageZoneEnum value) {
        this.zone = value;
    }

}
