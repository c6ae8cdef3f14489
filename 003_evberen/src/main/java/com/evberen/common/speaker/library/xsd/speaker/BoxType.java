package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The full description of one speaker box; propOrder fixes the order of all nineteen elements in
 * the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BoxType", propOrder = {
    "displayName",
    "internalName",
    "horizontalOpeningAngle",
    "verticalOpeningAngle",
    "imageFile",
    "d2BoxType",
    "flyable",
    "stackable",
    "variableCoverage",
    "intrinsicCardioid",
    "preAmpGaindB",
    "powerAmpGaindB",
    "latency",
    "sources",
    "inputConfigurations",
    "coverageMaps",
    "boxConfigurations",
    "uniformBoxTargetFilterSetName",
    "configurationMaps"
})
public class BoxType {

    @XmlElement(required = true)
    protected String displayName;
    @XmlElement(required = true)
    protected String internalName;
    @XmlElement(required = true)
    protected BigDecimal horizontalOpeningAngle;
    @XmlElement(required = true)
    protected BigDecimal verticalOpeningAngle;
    @XmlElement(required = true)
    protected String imageFile;
    // Read as an unbounded integer with no range check here.
    @XmlElement(required = true)
    protected BigInteger d2BoxType;
    // The four flags are primitive booleans, so a missing element reads as false rather than null
    // and cannot be told apart from an explicit false.
    protected boolean flyable;
    protected boolean stackable;
    protected boolean variableCoverage;
    protected boolean intrinsicCardioid;
    // Gains are BigDecimal, so the decimal text from the XML is kept exactly; the dB unit comes
    // only from the name.
    @XmlElement(required = true)
    protected BigDecimal preAmpGaindB;
    @XmlElement(required = true)
    protected BigDecimal powerAmpGaindB;
    @XmlElement(required = true)
    protected BigDecimal latency;
    @XmlElement(required = true)
    protected SourcesType sources;
    @XmlElement(required = true)
    protected InputConfigurationsType inputConfigurations;
    // coverageMaps carries no required flag, so it alone among the object members may be null
    // after reading.
    protected CoverageMapsType coverageMaps;
    @XmlElement(required = true)
    protected BoxConfigurationsType boxConfigurations;
    @XmlElement(required = true)
    protected String uniformBoxTargetFilterSetName;
    @XmlElement(required = true)
    protected ConfigurationMapsType configurationMaps;

    /**
     * Gets the value of the displayName property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the value of the displayName property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Gets the value of the internalName property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getInternalName() {
        return internalName;
    }

    /**
     * Sets the value of the internalName property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setInternalName(String value) {
        this.internalName = value;
    }

    /**
     * Gets the value of the horizontalOpeningAngle property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getHorizontalOpeningAngle() {
        return horizontalOpeningAngle;
    }

    /**
     * Sets the value of the horizontalOpeningAngle property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setHorizontalOpeningAngle(BigDecimal value) {
        this.horizontalOpeningAngle = value;
    }

    /**
     * Gets the value of the verticalOpeningAngle property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getVerticalOpeningAngle() {
        return verticalOpeningAngle;
    }

    /**
     * Sets the value of the verticalOpeningAngle property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setVerticalOpeningAngle(BigDecimal value) {
        this.verticalOpeningAngle = value;
    }

    /**
     * Gets the value of the imageFile property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getImageFile() {
        return imageFile;
    }

    /**
     * Sets the value of the imageFile property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setImageFile(String value) {
        this.imageFile = value;
    }

    /**
     * Gets the value of the d2BoxType property.
     *
     * @return
     *     possible object is
     *     {@link BigInteger }
     *
     */
    public BigInteger getD2BoxType() {
        return d2BoxType;
    }

    /**
     * Sets the value of the d2BoxType property.
     *
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *
     */
    public void setD2BoxType(BigInteger value) {
        this.d2BoxType = value;
    }

    /**
     * Gets the value of the flyable property.
     *
     */
    public boolean isFlyable() {
        return flyable;
    }

    /**
     * Sets the value of the flyable property.
     *
     */
    public void setFlyable(boolean value) {
        this.flyable = value;
    }

    /**
     * Gets the value of the stackable property.
     *
     */
    public boolean isStackable() {
        return stackable;
    }

    /**
     * Sets the value of the stackable property.
     *
     */
    public void setStackable(boolean value) {
        this.stackable = value;
    }

    /**
     * Gets the value of the variableCoverage property.
     *
     */
    public boolean isVariableCoverage() {
        return variableCoverage;
    }

    /**
     * Sets the value of the variableCoverage property.
     *
     */
    public void setVariableCoverage(boolean value) {
        this.variableCoverage = value;
    }

    /**
     * Gets the value of the intrinsicCardioid property.
     *
     */
    public boolean isIntrinsicCardioid() {
        return intrinsicCardioid;
    }

    /**
     * Sets the value of the intrinsicCardioid property.
     *
     */
    public void setIntrinsicCardioid(boolean value) {
        this.intrinsicCardioid = value;
    }

    /**
     * Gets the value of the preAmpGaindB property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getPreAmpGaindB() {
        return preAmpGaindB;
    }

    /**
     * Sets the value of the preAmpGaindB property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setPreAmpGaindB(BigDecimal value) {
        this.preAmpGaindB = value;
    }

    /**
     * Gets the value of the powerAmpGaindB property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getPowerAmpGaindB() {
        return powerAmpGaindB;
    }

    /**
     * Sets the value of the powerAmpGaindB property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setPowerAmpGaindB(BigDecimal value) {
        this.powerAmpGaindB = value;
    }

    /**
     * Gets the value of the latency property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getLatency() {
        return latency;
    }

    /**
     * Sets the value of the latency property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setLatency(BigDecimal value) {
        this.latency = value;
    }

    /**
     * Gets the value of the sources property.
     *
     * @return
     *     possible object is
     *     {@link SourcesType }
     *
     */
    public SourcesType getSources() {
        return sources;
    }

    /**
     * Sets the value of the sources property.
     *
     * @param value
     *     allowed object is
     *     {@link SourcesType }
     *
     */
    public void setSources(SourcesType value) {
        this.sources = value;
    }

    /**
     * Gets the value of the inputConfigurations property.
     *
     * @return
     *     possible object is
     *     {@link InputConfigurationsType }
     *
     */
    public InputConfigurationsType getInputConfigurations() {
        return inputConfigurations;
    }

    /**
     * Sets the value of the inputConfigurations property.
     *
     * @param value
     *     allowed object is
     *     {@link InputConfigurationsType }
     *
     */
    public void setInputConfigurations(InputConfigurationsType value) {
        this.inputConfigurations = value;
    }

    /**
     * Gets the value of the coverageMaps property.
     *
     * @return
     *     possible object is
     *     {@link CoverageMapsType }
     *
     */
    public CoverageMapsType getCoverageMaps() {
        return coverageMaps;
    }

    /**
     * Sets the value of the coverageMaps property.
     *
     * @param value
     *     allowed object is
     *     {@link CoverageMapsType }
     *
     */
    public void setCoverageMaps(CoverageMapsType value) {
        this.coverageMaps = value;
    }

    /**
     * Gets the value of the boxConfigurations property.
     *
     * @return
     *     possible object is
     *     {@link BoxConfigurationsType }
     *
     */
    public BoxConfigurationsType getBoxConfigurations() {
        return boxConfigurations;
    }

    /**
     * Sets the value of the boxConfigurations property.
     *
     * @param value
     *     allowed object is
     *     {@link BoxConfigurationsType }
     *
     */
    public void setBoxConfigurations(BoxConfigurationsType value) {
        this.boxConfigurations = value;
    }

    /**
     * Gets the value of the uniformBoxTargetFilterSetName property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getUniformBoxTargetFilterSetName() {
        return uniformBoxTargetFilterSetName;
    }

    /**
     * Sets the value of the uniformBoxTargetFilterSetName property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setUniformBoxTargetFilterSetName(String value) {
        this.uniformBoxTargetFilterSetName = value;
    }

    /**
     * Gets the value of the configurationMaps property.
     *
     * @return
     *     possible object is
     *     {@link ConfigurationMapsType }
     *
     */
    public ConfigurationMapsType getConfigurationMaps() {
        return configurationMaps;
    }

    /**
     * Sets the value of the configurationMaps property.
     *
     * @param value
     *     allowed object is
     *     {@link ConfigurationMapsType }
     *
     */
    public void setConfigurationMaps(ConfigurationMapsType value) {
        this.configurationMaps = value;
    }

}
