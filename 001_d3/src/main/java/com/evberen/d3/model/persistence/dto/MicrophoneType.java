package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MicrophoneType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="MicrophoneType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="venueFaceId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="on" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="relativeMode" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="position" type="d3:Point3DType"/>
 *         &lt;element name="color" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="strokeWidth" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MicrophoneType", propOrder = {
    "id",
    "name",
    "venueFaceId",
    "on",
    "relativeMode",
    "position",
    "color",
    "strokeWidth"
})
public class MicrophoneType {

    // id and venueFaceId are primitive longs, so a missing element reads back as 0 and can't be
    // told apart from a real 0.
    protected long id;
    @XmlElement(required = true)
    protected String name;
    // venueFaceId is only a number here; nothing in this class checks that it matches an existing
    // face.
    protected long venueFaceId;
    // on and relativeMode default to false when absent.
    protected boolean on;
    protected boolean relativeMode;
    // position is required in the schema, but a null value is still left out on marshal unless
    // validation is enabled, so readers may get null.
    @XmlElement(required = true)
    protected Point3DType position;
    @XmlElement(required = true)
    protected String color;
    // strokeWidth defaults to 0.0 when absent, and no range is enforced.
    protected double strokeWidth;

    /**
     * Gets the value of the id property.
     * 
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(long value) {
        this.id = value;
    }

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
     * Gets the value of the venueFaceId property.
     * 
     */
    public long getVenueFaceId() {
        return venueFaceId;
    }

    /**
     * Sets the value of the venueFaceId property.
     * 
     */
    public void setVenueFaceId(long value) {
        this.venueFaceId = value;
    }

    /**
     * Gets the value of the on property.
     * 
     */
    public boolean isOn() {
        return on;
    }

    /**
     * Sets the value of the on property.
     * 
     */
    public void setOn(boolean value) {
        this.on = value;
    }

    /**
     * Gets the value of the relativeMode property.
     * 
     */
    public boolean isRelativeMode() {
        return relativeMode;
    }

    /**
     * Sets the value of the relativeMode property.
     * 
     */
    public void setRelativeMode(boolean value) {
        this.relativeMode = value;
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
        // The reference is stored, not copied, so later changes to the Point3DType are seen
        // through this microphone.
        this.position = value;
    }

    /**
     * Gets the value of the color property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getColor() {
        return color;
    }

    /**
     * Sets the value of the color property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setColor(String value) {
        this.color = value;
    }

    /**
     * Gets the value of the strokeWidth property.
     * 
     */
    public double getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Sets the value of the strokeWidth property.
     * 
     */
    public void setStrokeWidth(double value) {
        this.strokeWidth = value;
    }

}
