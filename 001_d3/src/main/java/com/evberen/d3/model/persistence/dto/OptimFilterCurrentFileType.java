package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OptimFilterCurrentFileType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="OptimFilterCurrentFileType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="optimFilterContainerXml" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="sourceToFilterSetMap" type="d3:StringListType" minOccurs="0"/>
 *         &lt;element name="elemGroupMap" type="d3:IntegerListType" minOccurs="0"/>
 *         &lt;element name="sliceEqRows" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="sliceEqCols" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="sliceEqFIRData" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlRootElement(name = "optimFilterCurrent")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OptimFilterCurrentFileType", propOrder = {
    "optimFilterContainerXml",
    "sourceToFilterSetMap",
    "elemGroupMap",
    "sliceEqRows",
    "sliceEqCols",
    "sliceEqFIRData"
})
public class OptimFilterCurrentFileType {

    // This holds a whole XML document as escaped text, which is never parsed here and is written
    // as one string.
    protected String optimFilterContainerXml;
    // This field and elemGroupMap are optional, so they are null when the element is absent.
    protected StringListType sourceToFilterSetMap;
    protected IntegerListType elemGroupMap;
    // sliceEqRows and sliceEqCols are primitive ints and default to 0 when absent; nothing here
    // checks them against the size of sliceEqFIRData.
    protected int sliceEqRows;
    protected int sliceEqCols;
    // The FIR data is an opaque string, and its encoding and its tie to rows and cols are left to
    // whatever code uses it.
    protected String sliceEqFIRData;

    /**
     * Gets the value of the optimFilterContainerXml property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOptimFilterContainerXml() {
        return optimFilterContainerXml;
    }

    /**
     * Sets the value of the optimFilterContainerXml property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOptimFilterContainerXml(String value) {
        // This accepts null, which leaves the element out on write.
        this.optimFilterContainerXml = value;
    }

    /**
     * Gets the value of the sourceToFilterSetMap property.
     * 
     * @return
     *     possible object is
     *     {@link StringListType }
     *     
     */
    public StringListType getSourceToFilterSetMap() {
        return sourceToFilterSetMap;
    }

    /**
     * Sets the value of the sourceToFilterSetMap property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringListType }
     *     
     */
    public void setSourceToFilterSetMap(StringListType value) {
        this.sourceToFilterSetMap = value;
    }

    /**
     * Gets the value of the elemGroupMap property.
     * 
     * @return
     *     possible object is
     *     {@link IntegerListType }
     *     
     */
    public IntegerListType getElemGroupMap() {
        return elemGroupMap;
    }

    /**
     * Sets the value of the elemGroupMap property.
     * 
     * @param value
     *     allowed object is
     *     {@link IntegerListType }
     *     
     */
    public void setElemGroupMap(IntegerListType value) {
        this.elemGroupMap = value;
    }

    /**
     * Gets the value of the sliceEqRows property.
     * 
     */
    public int getSliceEqRows() {
        return sliceEqRows;
    }

    /**
     * Sets the value of the sliceEqRows property.
     * 
     */
    public void setSliceEqRows(int value) {
        // Any int is accepted, including negative values.
        this.sliceEqRows = value;
    }

    /**
     * Gets the value of the sliceEqCols property.
     * 
     */
    public int getSliceEqCols() {
        return sliceEqCols;
    }

    /**
     * Sets the value of the sliceEqCols property.
     * 
     */
    public void setSliceEqCols(int value) {
        this.sliceEqCols = value;
    }

    /**
     * Gets the value of the sliceEqFIRData property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSliceEqFIRData() {
        return sliceEqFIRData;
    }

    /**
     * Sets the value of the sliceEqFIRData property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSliceEqFIRData(String value) {
        this.sliceEqFIRData = value;
    }

}
