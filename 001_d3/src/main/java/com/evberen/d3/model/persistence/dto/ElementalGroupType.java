package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ElementalGroupType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ElementalGroupType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="layoutX" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *         &lt;element name="layoutY" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *         &lt;element name="gain" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *         &lt;element name="delay" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *         &lt;element name="speakerIds" type="LongListType"/>
 *         &lt;element name="indexes" type="LongListType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ElementalGroupType", propOrder = {
        "id",
        "name",
        "layoutX",
        "layoutY",
        "gain",
        "delay",
        "speakerIds",
        "indexes"
})
public class ElementalGroupType {

    // Primitive id and double fields read as 0 when their elements are absent. Only the reference
    // fields can be null.
    protected long id;
    // required = true marks the element as mandatory in the generated schema. It does not stop a
    // null name from being set here or marshalled.
    @XmlElement(required = true)
    protected String name;
    protected double layoutX;
    protected double layoutY;
    protected double gain;
    protected double delay;
    // Both LongListType fields are required in the schema but may still be null at runtime.
    // Readers should check them before use.
    @XmlElement(required = true)
    protected LongListType speakerIds;
    @XmlElement(required = true)
    protected LongListType indexes;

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
     *         possible object is
     *         {@link String }
     *         
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *            allowed object is
     *            {@link String }
     *            
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the layoutX property.
     * 
     */
    public double getLayoutX() {
        return layoutX;
    }

    /**
     * Sets the value of the layoutX property.
     * 
     */
    public void setLayoutX(double value) {
        this.layoutX = value;
    }

    /**
     * Gets the value of the layoutY property.
     * 
     */
    public double getLayoutY() {
        return layoutY;
    }

    /**
     * Sets the value of the layoutY property.
     * 
     */
    public void setLayoutY(double value) {
        this.layoutY = value;
    }

    /**
     * Gets the value of the gain property.
     * 
     */
    public double getGain() {
        return gain;
    }

    /**
     * Sets the value of the gain property.
     * 
     */
    public void setGain(double value) {
        this.gain = value;
    }

    /**
     * Gets the value of the delay property.
     * 
     */
    public double getDelay() {
        return delay;
    }

    /**
     * Sets the value of the delay property.
     * 
     */
    public void setDelay(double value) {
        this.delay = value;
    }

    /**
     * Gets the value of the speakerIds property.
     * 
     * @return
     *         possible object is
     *         {@link LongListType }
     *         
     */
    public LongListType getSpeakerIds() {
        return speakerIds;
    }

    /**
     * Sets the value of the speakerIds property.
     * 
     * @param value
     *            allowed object is
     *            {@link LongListType }
     *            
     */
    public void setSpeakerIds(LongListType value) {
        this.speakerIds = value;
    }

    /**
     * Gets the value of the indexes property.
     * 
     * @return
     *         possible object is
     *         {@link LongListType }
     *         
     */
    public LongListType getIndexes() {
        return indexes;
    }

    /**
     * Sets the value of the indexes property.
     * 
     * @param value
     *            allowed object is
     *            {@link LongListType }
     *            
     */
    public void setIndexes(LongListType value) {
        this.indexes = value;
    }

}
