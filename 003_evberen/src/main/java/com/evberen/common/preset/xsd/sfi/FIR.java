package com.evberen.common.preset.xsd.sfi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlList;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * An FIR filter design file (SFI, root element {@code FIR}): the sample rate (Hz), the number of
 * taps and the tap coefficients, separated by spaces.
 */
@XmlRootElement(name = FIR.ELEMENT)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FIRType", propOrder = { "sampleRate", "length", "coefficients" })
public class FIR {

    public static final String ELEMENT = "FIR";

    protected double sampleRate;
    // Boxed so that a missing length element stays null. The primitive sampleRate reads as 0
    // instead.
    protected Integer length;
    // Written as one element holding all values separated by spaces. The array is stored and
    // returned as is, so changes to it show through.
    @XmlList
    protected float[] coefficients;

    public double getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(double value) {
        this.sampleRate = value;
    }

    /**
     * The declared number of taps, or null when the file gives only the coefficients.
     */
    public Integer getLength() {
        return length;
    }

    public void setLength(Integer value) {
        this.length = value;
    }

    public float[] getCoefficients() {
        return coefficients;
    }

    public void setCoefficients(float[] value) {
        this.coefficients = value;
    }
}
