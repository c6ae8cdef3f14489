package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Element order follows propOrder, and the getters and setters from maxThresholdGain on have no
 * javadoc but bind the same way.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceOptimisationDataType", propOrder = {
    "inverseBandwidthMin",
    "inverseBandwidthMax",
    "audTargetGain",
    "nonAudSpec",
    "nonAudReduction",
    "regFilterType",
    "beta",
    "inverseMethod",
    "maxThresholdGain",
    "reBalanceLowShelfF",
    "reBalanceLowShelfG",
    "targetFilter",
    "numTaps",
    "startdB",
    "stopdB",
    "environment"
})
public class SliceOptimisationDataType {

    // Primitive numeric fields read as 0 or 0.0 when their elements are missing, so absent and
    // zero look the same.
    protected double inverseBandwidthMin;
    protected double inverseBandwidthMax;
    protected double audTargetGain;
    // The required enum fields are written as strings and can still be null on input that was not
    // validated.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected NonAudSpecEnum nonAudSpec;
    protected double nonAudReduction;
    // Uses the XML strings "classic" and "lfShelf", not the constant names.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected RegFilterTypeEnum regFilterType;
    protected double beta;
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected InverseMethodEnum inverseMethod;
    protected double maxThresholdGain;
    protected double reBalanceLowShelfF;
    protected double reBalanceLowShelfG;
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected TargetFilterEnum targetFilter;
    // Tap count as an int, which defaults to 0 when the element is missing.
    protected int numTaps;
    // startdB and stopdB are both 0.0 when missing, and this class does not check how the two
    // compare.
    protected double startdB;
    protected double stopdB;
    // The only optional object field here, and it is null when the element is absent.
    protected EnvironmentType environment;

    /**
     * Gets the value of the inverseBandwidthMin property.
     *
     */
    public double getInverseBandwidthMin() {
        return inverseBandwidthMin;
    }

    /**
     * Sets the value of the inverseBandwidthMin property.
     *
     */
    public void setInverseBandwidthMin(double value) {
        this.inverseBandwidthMin = value;
    }

    /**
     * Gets the value of the inverseBandwidthMax property.
     *
     */
    public double getInverseBandwidthMax() {
        return inverseBandwidthMax;
    }

    /**
     * Sets the value of the inverseBandwidthMax property.
     *
     */
    public void setInverseBandwidthMax(double value) {
        this.inverseBandwidthMax = value;
    }

    /**
     * Gets the value of the audTargetGain property.
     *
     */
    public double getAudTargetGain() {
        return audTargetGain;
    }

    /**
     * Sets the value of the audTargetGain property.
     *
     */
    public void setAudTargetGain(double value) {
        this.audTargetGain = value;
    }

    /**
     * Gets the value of the nonAudSpec property.
     *
     * @return
     *     possible object is
     *     {@link NonAudSpecEnum }
     *
     */
    public NonAudSpecEnum getNonAudSpec() {
        return nonAudSpec;
    }

    /**
     * Sets the value of the nonAudSpec property.
     *
     * @param value
     *     allowed object is
     *     {@link NonAudSpecEnum }
     *
     */
    public void setNonAudSpec(NonAudSpecEnum value) {
        this.nonAudSpec = value;
    }

    /**
     * Gets the value of the nonAudReduction property.
     *
     */
    public double getNonAudReduction() {
        return nonAudReduction;
    }

    /**
     * Sets the value of the nonAudReduction property.
     *
     */
    public void setNonAudReduction(double value) {
        this.nonAudReduction = value;
    }

    /**
     * Gets the value of the regFilterType property.
     *
     * @return
     *     possible object is
     *     {@link RegFilterTypeEnum }
     *
     */
    public RegFilterTypeEnum getRegFilterType() {
        return regFilterType;
    }

    /**
     * Sets the value of the regFilterType property.
     *
     * @param value
     *     allowed object is
     *     {@link RegFilterTypeEnum }
     *
     */
    public void setRegFilterType(RegFilterTypeEnum value) {
        this.regFilterType = value;
    }

    /**
     * Gets the value of the beta property.
     *
     */
    public double getBeta() {
        return beta;
    }

    /**
     * Sets the value of the beta property.
     *
     */
    public void setBeta(double value) {
        this.beta = value;
    }

    /**
     * Gets the value of the inverseMethod property.
     *
     * @return
     *     possible object is
     *     {@link InverseMethodEnum }
     *
     */
    public InverseMethodEnum getInverseMethod() {
        return inverseMethod;
    }

    /**
     * Sets the value of the inverseMethod property.
     *
     * @param value
     *     allowed object is
     *     {@link InverseMethodEnum }
     *
     */
    public void setInverseMethod(InverseMethodEnum value) {
        this.inverseMethod = value;
    }

    public double getMaxThresholdGain() {
        return maxThresholdGain;
    }

    public void setMaxThresholdGain(double maxThresholdGain) {
        this.maxThresholdGain = maxThresholdGain;
    }

    public double getReBalanceLowShelfF() {
        return reBalanceLowShelfF;
    }

    public void setReBalanceLowShelfF(double reBalanceLowShelfF) {
        this.reBalanceLowShelfF = reBalanceLowShelfF;
    }

    public double getReBalanceLowShelfG() {
        return reBalanceLowShelfG;
    }

    public void setReBalanceLowShelfG(double reBalanceLowShelfG) {
        this.reBalanceLowShelfG = reBalanceLowShelfG;
    }

    public TargetFilterEnum getTargetFilter() {
        return targetFilter;
    }

    public void setTargetFilter(TargetFilterEnum targetFilter) {
        this.targetFilter = targetFilter;
    }

    public int getNumTaps() {
        return numTaps;
    }

    public void setNumTaps(int numTaps) {
        this.numTaps = numTaps;
    }

    public double getStartdB() {
        return startdB;
    }

    public void setStartdB(double startdB) {
        this.startdB = startdB;
    }

    public double getStopdB() {
        return stopdB;
    }

    public void setStopdB(double stopdB) {
        this.stopdB = stopdB;
    }

    public EnvironmentType getEnvironment() {
        return environment;
    }

    public void setEnvironment(EnvironmentType environment) {
        this.environment = environment;
    }


}
