package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Holds a position together with a marker type, in the order position then type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceMarkerType", propOrder = {
    "position",
    "type"
})
public class SliceMarkerType {

    @XmlElement(required = true)
    protected Point3DType position;
    // Written as the name of the enum constant.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected SliceMarkerTypeEnum type;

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
     * Gets the value of the type property.
     *
     * @return
     *     possible object is
     *     {@link SliceMarkerTypeEnum }
     *
     */
    public SliceMarkerTypeEnum getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value
     *     allowed object is
     *     {@link SliceMarkerTypeEnum }
     *
     */
    public void setType(SliceMarkerTypeEnum value) {
        this.type = value;
    }

}
