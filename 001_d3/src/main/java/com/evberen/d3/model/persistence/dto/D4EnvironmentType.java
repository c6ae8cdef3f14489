/*
 * Carries three numeric conditions as a nested element, bound field by field in the order
 * temperature, pressure, humidity.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Environmental conditions stored with the EQ optimiser settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D4EnvironmentType", propOrder = {
    "temperature",
    "atmosphericPressure",
    "relativeHumidity"
})
public class D4EnvironmentType {

    // All three are primitive doubles, so an element missing from the file reads back as 0.0, and
    // each is always written out even when never set.
    protected double temperature;
    protected double atmosphericPressure;
    protected double relativeHumidity;
    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double value) {
        this.temperature = value;
    }

    public double getAtmosphericPressure() {
        return atmosphericPressure;
    }

    public void setAtmosphericPressure(double value) {
        this.atmosphericPressure = value;
    }

    public double getRelativeHumidity() {
        return relativeHumidity;
    }

    public void setRelativeHumidity(double value) {
        this.relativeHumidity = value;
    }

}
