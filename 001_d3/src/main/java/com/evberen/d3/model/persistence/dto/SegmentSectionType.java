package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The elements are written in the order start, end, zone, audienceHeightType,
 * customAudienceHeight.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SegmentSectionType", propOrder = {
    "start",
    "end",
    "zone",
    "audienceHeightType",
    "customAudienceHeight"
})
public class SegmentSectionType {

    // Required in the schema; it can still be null if the input file leaves it out.
    @XmlElement(required = true)
    protected Point3DType start;
    @XmlElement(required = true)
    protected Point3DType end;
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected CoverageZoneEnum zone;
    // Written by enum name, and sits alongside customAudienceHeight.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected AudienceHeightTypeEnum audienceHeightType;
    // A primitive double, so a missing element reads as 0.0; this class does not tie the value to
    // audienceHeightType.
    protected double customAudienceHeight;

    /**
     * Gets the value of the start property.
     *
     * @return
     *     possible object is
     *     {@link Point3DType }
     *
     */
    public Point3DType getStart() {
        return start;
    }

    /**
     * Sets the value of the start property.
     *
     * @param value
     *     allowed object is
     *     {@link Point3DType }
     *
     */
    public void setStart(Point3DType value) {
        this.start = value;
    }

    /**
     * Gets the value of the end property.
     *
     * @return
     *     possible object is
     *     {@link Point3DType }
     *
     */
    public Point3DType getEnd() {
        return end;
    }

    /**
     * Sets the value of the end property.
     *
     * @param value
     *     allowed object is
     *     {@link Point3DType }
     *
     */
    public void setEnd(Point3DType value) {
        this.end = value;
    }

    /**
     * Gets the value of the zone property.
     *
     * @return
     *     possible object is
     *     {@link CoverageZoneEnum }
     *
     */
    public CoverageZoneEnum getZone() {
        return zone;
    }

    /**
     * Sets the value of the zone property.
     *
     * @param value
     *     allowed object is
     *     {@link CoverageZoneEnum }
     *
     */
    public void setZone(CoverageZoneEnum value) {
        this.zone = value;
    }

    /**
     * Gets the value of the audienceHeightType property.
     *
     * @return
     *     possible object is
     *     {@link AudienceHeightTypeEnum }
     *
     */
    public AudienceHeightTypeEnum getAudienceHeightType() {
        return audienceHeightType;
    }

    /**
     * Sets the value of the audienceHeightType property.
     *
     * @param value
     *     allowed object is
     *     {@link AudienceHeightTypeEnum }
     *
     */
    public void setAudienceHeightType(AudienceHeightTypeEnum value) {
        this.audienceHeightType = value;
    }

    /**
     * Gets the value of the customAudienceHeight property.
     *
     */
    public double getCustomAudienceHeight() {
        return customAudienceHeight;
    }

    /**
     * Sets the value of the customAudienceHeight property.
     *
     */
    public void setCustomAudienceHeight(double value) {
        this.customAudienceHeight = value;
    }

}
