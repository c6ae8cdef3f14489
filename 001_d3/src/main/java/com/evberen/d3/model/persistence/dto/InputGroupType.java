package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for InputGroupType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="InputGroupType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="inputGain" type="{http://www.w3.org/2001/XMLSchema}double" default="0.0"/>
 *         &lt;element name="delay" type="{http://www.w3.org/2001/XMLSchema}double" default="0.0"/>
 *         &lt;element name="inputGroups" type="InputGroupsType" minOccurs="0"/>
 *         &lt;element name="speakerSetupRefs" type="SpeakerSetupRefsType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InputGroupType", propOrder = {
        "name",
        "inputGain",
        "delay",
        "inputGroups",
        "speakerSetupRefs"
})
public class InputGroupType {

    @XmlElement(required = true)
    protected String name;
    // defaultValue applies only when the element is present but empty. When the element is missing
    // entirely, the primitive stays 0.0.
    @XmlElement(defaultValue = "0.0")
    protected double inputGain;
    @XmlElement(defaultValue = "0.0")
    protected double delay;
    // Nested inputGroups let groups form a tree. Both this field and speakerSetupRefs are null
    // when absent.
    protected InputGroupsType inputGroups;
    protected SpeakerSetupRefsType speakerSetupRefs;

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
     * Gets the value of the inputGain property.
     * 
     */
    public double getInputGain() {
        return inputGain;
    }

    /**
     * Sets the value of the inputGain property.
     * 
     */
    public void setInputGain(double value) {
        this.inputGain = value;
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
     * Gets the value of the inputGroups property.
     * 
     * @return
     *         possible object is
     *         {@link InputGroupsType }
     *         
     */
    public InputGroupsType getInputGroups() {
        return inputGroups;
    }

    /**
     * Sets the value of the inputGroups property.
     * 
     * @param value
     *            allowed object is
     *            {@link InputGroupsType }
     *            
     */
    public void setInputGroups(InputGroupsType value) {
        this.inputGroups = value;
    }

    /**
     * Gets the value of the speakerSetupRefs property.
     * 
     * @return
     *         possible object is
     *         {@link SpeakerSetupRefsType }
     *         
     */
    public SpeakerSetupRefsType getSpeakerSetupRefs() {
        return speakerSetupRefs;
    }

    /**
     * Sets the value of the speakerSetupRefs property.
     * 
     * @param value
     *            allowed object is
     *            {@link SpeakerSetupRefsType }
     *            
     */
    public void setSpeakerSetupRefs(SpeakerSetupRefsType value) {
        this.speakerSetupRefs = value;
    }

}
