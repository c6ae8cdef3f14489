/*
 * Holds the EQ optimiser parameters as boxed numbers, strings and one flag, plus a nested
 * D4EnvironmentType; JAXB reads and writes the fields directly and emits them in propOrder order.
 * Because every field is a wrapper or object type, an unset value stays null and is left out of
 * the XML, so a reader can tell a value that was not stored from a zero. Callers that unbox a
 * getter result must handle null first.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * EQ optimiser settings stored in the d4Snapshot file. All fields are optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D4EqOptimiserType", propOrder = {
    "boxResolution",
    "inverseBandwidthMin",
    "inverseBandwidthMax",
    "audTargetGain",
    "nonAudSpec",
    "nonAudReduction",
    "startdB",
    "stopdB",
    "regFilterType",
    "beta",
    "inverseMethod",
    "maxThresholdGain",
    "reBalanceLowShelfF",
    "reBalanceLowShelfG",
    "targetFilterName",
    "nTaps",
    "normaliseHeadroom",
    "environment"
})
public class D4EqOptimiserType {

    // Integer rather than int, so a file without this element gives null, not 0.
    protected Integer boxResolution;
    protected Double inverseBandwidthMin;
    protected Double inverseBandwidthMax;
    protected Double audTargetGain;
    // nonAudSpec, regFilterType, inverseMethod and targetFilterName are stored as plain text;
    // whatever the caller sets is saved as is, with no enum checking at this layer.
    protected String nonAudSpec;
    protected Double nonAudReduction;
    // startdB and stopdB are stored independently; this class does not require start to be below
    // stop.
    protected Double startdB;
    protected Double stopdB;
    protected String regFilterType;
    protected Double beta;
    protected String inverseMethod;
    protected Double maxThresholdGain;
    protected Double reBalanceLowShelfF;
    protected Double reBalanceLowShelfG;
    protected String targetFilterName;
    // The accessors are spelled getNTaps and setNTaps, but under FIELD access the element name
    // comes from the field, so the XML element is nTaps.
    protected Integer nTaps;
    // Boxed Boolean; using a null result of getNormaliseHeadroom in an if statement throws
    // NullPointerException.
    protected Boolean normaliseHeadroom;
    // Nested element; when null the whole environment block is omitted, and when present its three
    // primitive values are always written.
    protected D4EnvironmentType environment;
    public Integer getBoxResolution() {
        return boxResolution;
    }

    public void setBoxResolution(Integer value) {
        this.boxResolution = value;
    }

    public Double getInverseBandwidthMin() {
        return inverseBandwidthMin;
    }

    public void setInverseBandwidthMin(Double value) {
        this.inverseBandwidthMin = value;
    }

    public Double getInverseBandwidthMax() {
        return inverseBandwidthMax;
    }

    public void setInverseBandwidthMax(Double value) {
        this.inverseBandwidthMax = value;
    }

    public Double getAudTargetGain() {
        return audTargetGain;
    }

    public void setAudTargetGain(Double value) {
        this.audTargetGain = value;
    }

    public String getNonAudSpec() {
        return nonAudSpec;
    }

    public void setNonAudSpec(String value) {
        this.nonAudSpec = value;
    }

    public Double getNonAudReduction() {
        return nonAudReduction;
    }

    public void setNonAudReduction(Double value) {
        this.nonAudReduction = value;
    }

    public Double getStartdB() {
        return startdB;
    }

    public void setStartdB(Double value) {
        this.startdB = value;
    }

    public Double getStopdB() {
        return stopdB;
    }

    public void setStopdB(Double value) {
        this.stopdB = value;
    }

    public String getRegFilterType() {
        return regFilterType;
    }

    public void setRegFilterType(String value) {
        this.regFilterType = value;
    }

    public Double getBeta() {
        return beta;
    }

    public void setBeta(Double value) {
        this.beta = value;
    }

    public String getInverseMethod() {
        return inverseMethod;
    }

    public void setInverseMethod(String value) {
        this.inverseMethod = value;
    }

    public Double getMaxThresholdGain() {
        return maxThresholdGain;
    }

    public void setMaxThresholdGain(Double value) {
        this.maxThresholdGain = value;
    }

    public Double getReBalanceLowShelfF() {
        return reBalanceLowShelfF;
    }

    public void setReBalanceLowShelfF(Double value) {
        this.reBalanceLowShelfF = value;
    }

    public Double getReBalanceLowShelfG() {
        return reBalanceLowShelfG;
    }

    public void setReBalanceLowShelfG(Double value) {
        this.reBalanceLowShelfG = value;
    }

    public String getTargetFilterName() {
        return targetFilterName;
    }

    public void setTargetFilterName(String value) {
        this.targetFilterName = value;
    }

    public Integer getNTaps() {
        return nTaps;
    }

    public void setNTaps(Integer value) {
        this.nTaps = value;
    }

    public Boolean getNormaliseHeadroom() {
        return normaliseHeadroom;
    }

    public void setNormaliseHeadroom(Boolean value) {
        this.normaliseHeadroom = value;
    }

    public D4EnvironmentType getEnvironment() {
        return environment;
    }

    public void setEnvironment(D4EnvironmentType value) {
        this.environment = value;
    }

}
