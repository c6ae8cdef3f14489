package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Element order follows propOrder, and the fields of FaceType are written before these ones.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QuadFaceType", propOrder = {
    "name",
    "originPoint",
    "insert",
    "inclination",
    "length",
    "frontWidth",
    "backWidth",
    "rotateType",
    "rotate"
})
public class QuadFaceType
    extends FaceType
{

    // Marked as required in the schema, but an unmarshalled object can still hold null here if the
    // element is missing.
    @XmlElement(required = true)
    protected String name;
    // Written as a plain string holding the name of the enum constant.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected OriginPointType originPoint;
    // Required string whose format is not checked here.
    @XmlElement(required = true)
    protected String insert;
    // The primitive doubles below default to 0.0 when their elements are absent, so a zero value
    // cannot be told apart from a missing one.
    protected double inclination;
    protected double length;
    protected double frontWidth;
    protected double backWidth;
    // Decides how rotate is applied, either LOCAL or WORLD, and is written as the enum name.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected RotateType rotateType;
    // Defaults to 0.0 when absent; its units are not fixed by this class.
    protected double rotate;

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
     * Gets the value of the originPoint property.
     * 
     * @return
     *     possible object is
     *     {@link OriginPointType }
     *     
     */
    public OriginPointType getOriginPoint() {
        return originPoint;
    }

    /**
     * Sets the value of the originPoint property.
     * 
     * @param value
     *     allowed object is
     *     {@link OriginPointType }
     *     
     */
    public void setOriginPoint(OriginPointType value) {
        this.originPoint = value;
    }

    /**
     * Gets the value of the insert property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInsert() {
        return insert;
    }

    /**
     * Sets the value of the insert property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInsert(String value) {
        this.insert = value;
    }

    /**
     * Gets the value of the inclination property.
     * 
     */
    public double getInclination() {
        return inclination;
    }

    /**
     * Sets the value of the inclination property.
     * 
     */
    public void setInclination(double value) {
        this.inclination = value;
    }

    /**
     * Gets the value of the length property.
     * 
     */
    public double getLength() {
        return length;
    }

    /**
     * Sets the value of the length property.
     * 
     */
    public void setLength(double value) {
        this.length = value;
    }

    /**
     * Gets the value of the frontWidth property.
     * 
     */
    public double getFrontWidth() {
        return frontWidth;
    }

    /**
     * Sets the value of the frontWidth property.
     * 
     */
    public void setFrontWidth(double value) {
        this.frontWidth = value;
    }

    /**
     * Gets the value of the backWidth property.
     * 
     */
    public double getBackWidth() {
        return backWidth;
    }

    /**
     * Sets the value of the backWidth property.
     * 
     */
    public void setBackWidth(double value) {
        this.backWidth = value;
    }

    /**
     * Gets the value of the rotateType property.
     * 
     * @return
     *     possible object is
     *     {@link RotateType }
     *     
     */
    public RotateType getRotateType() {
        return rotateType;
    }

    /**
     * Sets the value of the rotateType property.
     * 
     * @param value
     *     allowed object is
     *     {@link RotateType }
     *     
     */
    public void setRotateType(RotateType value) {
        this.rotateType = value;
    }

    /**
     * Gets the value of the rotate property.
     * 
     */
    public double getRotate() {
        return rotate;
    }

    /**
     * Sets the value of the rotate property.
     * 
     */
    public void setRotate(double value) {
        this.rotate = value;
    }

}
