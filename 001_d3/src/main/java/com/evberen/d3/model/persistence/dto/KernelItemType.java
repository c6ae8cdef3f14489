package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for KernelItemType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="KernelItemType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="cardioid" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="level" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *         &lt;element name="delay" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KernelItemType", propOrder = {
    "cardioid",
    "level",
    "delay"
})
public class KernelItemType {

    // Primitive fields default to false and 0.0, so an unset item still writes a full element with
    // those values.
    protected boolean cardioid;
    // The order of these fields has no effect on the XML; propOrder fixes the output sequence as
    // cardioid, level, delay.
    protected double level;
    // A double is written in xs:double lexical form, so NaN and infinities are written as NaN and
    // INF rather than being rejected.
    protected double delay;

    /**
     * Gets the value of the cardioid property.
     * 
     */
    public boolean isCardioid() {
        return cardioid;
    }

    /**
     * Sets the value of the cardioid property.
     * 
     */
    public void setCardioid(boolean value) {
        // There is no validation here, and any double or boolean is stored as given.
        this.cardioid = value;
    }

    /**
     * Gets the value of the level property.
     * 
     */
    public double getLevel() {
        return level;
    }

    /**
     * Sets the value of the level property.
     * 
     */
    public void setLevel(double value) {
        this.level = value;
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

}
