/*
 * Binds the settings block of the slice EQ optimisation, with element names equal to the field
 * names and written in propOrder. The primitive double fields are always written, and they read
 * back as 0.0 when their element is missing, so absence and zero cannot be told apart. The String,
 * BigInteger and EnvironmentType fields are null when absent and are then left out on output.
 */
package com.evberen.common.preset.xsd.slice.linearray;

import java.math.BigInteger;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Settings of the slice EQ optimisation, copied from the slice EQ optimiser model. invBandwidth
 * is "low high" (Hz); the environment is optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceOptimDataType", propOrder = { "invBandwidth", "audTargetGain", "nonAudSpec", "nonAudReduction", "regFilterType", "beta", "inverseMethod", "maxThresholdGain", "reBalanceLowShelfF", "reBalanceLowShelfG", "targetFilterName", "nTaps", "startdB", "stopdB", "environment" })
public class SliceOptimDataType {

    // Raw text of two numbers, low then high in Hz, for example "60 16000". It is not parsed here.
    protected String invBandwidth;
    // This is a primitive double, so it reads as 0.0 when its element is missing.
    protected double audTargetGain;
    // This string and the other String settings are passed through verbatim, with no check of
    // their values in this class.
    protected String nonAudSpec;
    protected double nonAudReduction;
    protected String regFilterType;
    protected double beta;
    protected String inverseMethod;
    protected double maxThresholdGain;
    protected double reBalanceLowShelfF;
    protected double reBalanceLowShelfG;
    protected String targetFilterName;
    // Tap count as an unbounded BigInteger, with no range check here. It is null when the element
    // is absent.
    protected BigInteger nTaps;
    // startdB and stopdB are plain doubles, so both default to 0.0 when their elements are
    // missing.
    protected double startdB;
    protected double stopdB;
    // This is null when the environment element is absent. Callers need a null check before
    // reading temperature, pressure or humidity.
    protected EnvironmentType environment;

    public String getInvBandwidth() {
        return invBandwidth;
    }

    public void setInvBandwidth(String value) {
        this.invBandwidth = value;
    }

    public double getAudTargetGain() {
        return audTargetGain;
    }

    public void setAudTargetGain(double value) {
        this.audTargetGain = value;
    }

    public String getNonAudSpec() {
        return nonAudSpec;
    }

    public void setNonAudSpec(String value) {
        this.nonAudSpec = value;
    }

    public double getNonAudReduction() {
        return nonAudReduction;
    }

    public void setNonAudReduction(double value) {
        this.nonAudReduction = value;
    }

    public String getRegFilterType() {
        return regFilterType;
    }

    public void setRegFilterType(String value) {
        this.regFilterType = value;
    }

    public double getBeta() {
        return beta;
    }

    public void setBeta(double value) {
        this.beta = value;
    }

    public String getInverseMethod() {
        return inverseMethod;
    }

    public void setInverseMethod(String value) {
        this.inverseMethod = value;
    }

    public double getMaxThresholdGain() {
        return maxThresholdGain;
    }

    public void setMaxThresholdGain(double value) {
        this.maxThresholdGain = value;
    }

    public double getReBalanceLowShelfF() {
        return reBalanceLowShelfF;
    }

    public void setReBalanceLowShelfF(double value) {
        this.reBalanceLowShelfF = value;
    }

    public double getReBalanceLowShelfG() {
        return reBalanceLowShelfG;
    }

    public void setReBalanceLowShelfG(double value) {
        this.reBalanceLowShelfG = value;
    }

    public String getTargetFilterName() {
        return targetFilterName;
    }

    public void setTargetFilterName(String value) {
        this.targetFilterName = value;
    }

    // The getter is named getNTaps, but the XML element name comes from the field, nTaps.
    public BigInteger getNTaps() {
        return nTaps;
    }

    public void setNTaps(BigInteger value) {
        this.nTaps = value;
    }

    public double getStartdB() {
        return startdB;
    }

    public void setStartdB(double value) {
        this.startdB = value;
    }

    public double getStopdB() {
        return stopdB;
    }

    public void setStopdB(double value) {
        this.stopdB = value;
    }

    public EnvironmentType getEnvironment() {
        return environment;
    }

    public void setEnvironment(EnvironmentType value) {
        this.environment = value;
    }

}
