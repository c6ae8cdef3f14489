package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for EnvironmentType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="EnvironmentType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="temperature" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *         &lt;element name="atmosphericPressure" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *         &lt;element name="relativeHumidity" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnvironmentType", propOrder = {
        "temperature",
        "atmosphericPressure",
        "relativeHumidity"
})
public class EnvironmentType {

    // All three values are primitives with no declared defaults. A missing element yields 0.0,
    // which is a real temperature and pressure value rather than "unset".
    protected double temperature;
    protected double atmosphericPressure;
    protected double relativeHumidity;

    /**
     * Gets the value of the temperature property.
     * 
     */
    public double getTemperature() {
        return temperature;
    }

    /**
     * Sets the value of the temperature property.
     * 
     */
    public void setTemperature(double value) {
        this.temperature = value;
    }

    /**
     * Gets the value of the atmosphericPressure property.
     * 
     */
    public double getAtmosphericPressure() {
        return atmosphericPressure;
    }

    /**
     * Sets the value of the atmosphericPressure property.
     * 
     */
    public void setAtmosphericPressure(double value) {
        this.atmosphericPressure = value;
    }

    /**
     * Gets the value of the relativeHumidity property.
     * 
     */
    public double getRelativeHumidity() {
        return relativeHumidity;
    }

    /**
     * Sets the value of the relativeHumidity property.
     * 
     */
    public void setRelativeHumidity(double value) {
        this.relativeHumidity = value;
    }

}
