package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for InputSettingsType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="InputSettingsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="inputGain" type="{http://www.w3.org/2001/XMLSchema}double" default="-6.0"/>
 *         &lt;element name="spectrumType" type="{http://www.w3.org/2001/XMLSchema}string" default="music"/>
 *         &lt;element name="freqStart" type="{http://www.w3.org/2001/XMLSchema}double" default="20.0"/>
 *         &lt;element name="freqStop" type="{http://www.w3.org/2001/XMLSchema}double" default="16000.0"/>
 *         &lt;element name="weighting" type="weightingEnum" default="UNWEIGHTED"/>
 *         &lt;element name="groups" type="InputGroupsType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InputSettingsType", propOrder = {
        "inputGain",
        "spectrumType",
        "freqStart",
        "freqStop",
        "weighting",
        "groups"
})
public class InputSettingsType {

    // Schema defaults (-6.0, "music", 20.0, 16000.0, UNWEIGHTED) apply only to elements present
    // but empty. A missing element leaves primitives at 0 and references at null, not at these
    // defaults.
    @XmlElement(defaultValue = "-6.0")
    protected double inputGain;
    @XmlElement(required = true, defaultValue = "music")
    protected String spectrumType;
    // Nothing here enforces freqStart < freqStop.
    @XmlElement(defaultValue = "20.0")
    protected double freqStart;
    @XmlElement(defaultValue = "16000.0")
    protected double freqStop;
    // The enum is stored in XML as a string.
    @XmlElement(required = true, defaultValue = "UNWEIGHTED")
    @XmlSchemaType(name = "string")
    protected WeightingEnum weighting;
    // Optional; null when no groups element is present.
    protected InputGroupsType groups;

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
     * Gets the value of the spectrumType property.
     * 
     * @return
     *         possible object is
     *         {@link String }
     *         
     */
    public String getSpectrumType() {
        return spectrumType;
    }

    /**
     * Sets the value of the spectrumType property.
     * 
     * @param value
     *            allowed object is
     *            {@link String }
     *            
     */
    public void setSpectrumType(String value) {
        this.spectrumType = value;
    }

    /**
     * Gets the value of the freqStart property.
     * 
     */
    public double getFreqStart() {
        return freqStart;
    }

    /**
     * Sets the value of the freqStart property.
     * 
     */
    public void setFreqStart(double value) {
        this.freqStart = value;
    }

    /**
     * Gets the value of the freqStop property.
     * 
     */
    public double getFreqStop() {
        return freqStop;
    }

    /**
     * Sets the value of the freqStop property.
     * 
     */
    public void setFreqStop(double value) {
        this.freqStop = value;
    }

    /**
     * Gets the value of the weighting property.
     * 
     * @return
     *         possible object is
     *         {@link WeightingEnum }
     *         
     */
    public WeightingEnum getWeighting() {
        return weighting;
    }

    /**
     * Sets the value of the weighting property.
     * 
     * @param value
     *            allowed object is
     *            {@link WeightingEnum }
     *            
     */
    public void setWeighting(WeightingEnum value) {
        this.weighting = value;
    }

    /**
     * Gets the value of the groups property.
     * 
     * @return
     *         possible object is
     *         {@link InputGroupsType }
     *         
     */
    public InputGroupsType getGroups() {
        return groups;
    }

    /**
     * Sets the value of the groups property.
     * 
     * @param value
     *            allowed object is
     *            {@link InputGroupsType }
     *            
     */
    public void setGroups(InputGroupsType value) {
        this.groups = value;
    }

}
