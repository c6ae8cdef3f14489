package com.evberen.common.preset.xsd.slice.linearray;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Air conditions for the optimisation: temperature (deg C), atmospheric pressure and relative
 * humidity (%), in the units of the slice model's environment.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnvironmentType", propOrder = { "temp", "atmPress", "relHum" })
public class EnvironmentType {

    // These primitive fields read as 0 when their element is missing, so an absent value cannot be
    // told apart from a real 0.
    protected double temp;
    protected double atmPress;
    protected double relHum;

    public double getTemp() {
        return temp;
    }

    public void setTemp(double value) {
        this.temp = value;
    }

    public double getAtmPress() {
        return atmPress;
    }

    public void setAtmPress(double value) {
        this.atmPress = value;
    }

    public double getRelHum() {
        return relHum;
    }

    public void setRelHum(double value) {
        this.relHum = value;
    }

}
