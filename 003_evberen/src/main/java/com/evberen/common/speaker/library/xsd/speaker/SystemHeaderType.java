package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * <p>Java class for SystemHeaderType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemHeaderType", propOrder = {
    "displaySystemName",
    "internalSystemName",
    "d2ArrayType",
    "dataVersion",
    "systemType",
    "prodCode",
    "prodSeries",
    "sector",
    "type",
    "drive",
    "driverSize",
    "description"
})
public class SystemHeaderType {

    // All header fields are required in the schema, yet nothing here stops a null from being set
    // or marshalled.
    @XmlElement(required = true)
    protected String displaySystemName;
    @XmlElement(required = true)
    protected String internalSystemName;
    // d2ArrayType is an arbitrary-size integer; converting it to int or long can lose digits if
    // the document holds a very large value.
    @XmlElement(required = true)
    protected BigInteger d2ArrayType;
    @XmlElement(required = true)
    protected String dataVersion;
    // The XmlSchemaType annotation writes systemType as a plain string, which is the enum constant
    // name such as LA.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected SpeakerTypeEnum systemType;
    @XmlElement(required = true)
    protected String prodCode;
    @XmlElement(required = true)
    protected String prodSeries;
    @XmlElement(required = true)
    protected String sector;
    @XmlElement(required = true)
    protected String type;
    @XmlElement(required = true)
    protected String drive;
    // driverSize keeps its exact decimal text as a BigDecimal, with no binary floating point
    // rounding.
    @XmlElement(required = true)
    protected BigDecimal driverSize;
    @XmlElement(required = true)
    protected String description;

    /**
     * Gets the value of the displaySystemName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDisplaySystemName() {
        return displaySystemName;
    }

    /**
     * Sets the value of the displaySystemName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDisplaySystemName(String value) {
        this.displaySystemName = value;
    }

    /**
     * Gets the value of the internalSystemName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInternalSystemName() {
        return internalSystemName;
    }

    /**
     * Sets the value of the internalSystemName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInternalSystemName(String value) {
        this.internalSystemName = value;
    }

    /**
     * Gets the value of the d2ArrayType property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getD2ArrayType() {
        return d2ArrayType;
    }

    /**
     * Sets the value of the d2ArrayType property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setD2ArrayType(BigInteger value) {
        this.d2ArrayType = value;
    }

    /**
     * Gets the value of the dataVersion property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDataVersion() {
        return dataVersion;
    }

    /**
     * Sets the value of the dataVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDataVersion(String value) {
        this.dataVersion = value;
    }

    /**
     * Gets the value of the systemType property.
     * 
     * @return
     *     possible object is
     *     {@link SpeakerTypeEnum }
     *     
     */
    public SpeakerTypeEnum getSystemType() {
        return systemType;
    }

    /**
     * Sets the value of the systemType property.
     * 
     * @param value
     *     allowed object is
     *     {@link SpeakerTypeEnum }
     *     
     */
    public void setSystemType(SpeakerTypeEnum value) {
        this.systemType = value;
    }

    /**
     * Gets the value of the prodCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProdCode() {
        return prodCode;
    }

    /**
     * Sets the value of the prodCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProdCode(String value) {
        this.prodCode = value;
    }

    /**
     * Gets the value of the prodSeries property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProdSeries() {
        return prodSeries;
    }

    /**
     * Sets the value of the prodSeries property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProdSeries(String value) {
        this.prodSeries = value;
    }

    /**
     * Gets the value of the sector property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSector() {
        return sector;
    }

    /**
     * Sets the value of the sector property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSector(String value) {
        this.sector = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the drive property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDrive() {
        return drive;
    }

    /**
     * Sets the value of the drive property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDrive(String value) {
        this.drive = value;
    }

    /**
     * Gets the value of the driverSize property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getDriverSize() {
        return driverSize;
    }

    /**
     * Sets the value of the driverSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setDriverSize(BigDecimal value) {
        this.driverSize = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

}
