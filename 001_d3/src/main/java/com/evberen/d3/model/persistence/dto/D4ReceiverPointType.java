/*
 * Describes one receiver point in the x–z plane with its coverage type and audience height choice;
 * D4ReceiverPointsType holds a list of these.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D4ReceiverPointType", propOrder = {
    "x",
    "z",
    "coverageType",
    "audienceHeightType",
    "customAudienceHeight"
})
public class D4ReceiverPointType {

    // Coordinates are primitive, so they are always written and default to 0.0 when missing on
    // read.
    protected double x;
    protected double z;
    // Declares the enum as xs:string in the generated schema; the text written is whatever the
    // enum's JAXB mapping yields.
    @XmlSchemaType(name = "string")
    protected CoverageZoneEnum coverageType;
    @XmlSchemaType(name = "string")
    protected AudienceHeightTypeEnum audienceHeightType;
    // Boxed so it can be absent; it is stored apart from audienceHeightType and is not checked
    // against it here.
    protected Double customAudienceHeight;
    public double getX() {
        return x;
    }

    public void setX(double value) {
        this.x = value;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double value) {
        this.z = value;
    }

    public CoverageZoneEnum getCoverageType() {
        return coverageType;
    }

    public void setCoverageType(CoverageZoneEnum value) {
        this.coverageType = value;
    }

    public AudienceHeightTypeEnum getAudienceHeightType() {
        return audienceHeightType;
    }

    public void setAudienceHeightType(AudienceHeightTypeEnum value) {
        this.audienceHeightType = value;
    }

    public Double getCustomAudienceHeight() {
        return customAudienceHeight;
    }

    public void setCustomAudienceHeight(Double value) {
        this.customAudienceHeight = value;
    }

}
