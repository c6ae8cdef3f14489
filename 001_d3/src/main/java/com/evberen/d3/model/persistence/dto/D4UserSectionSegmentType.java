/*
 * Describes one segment of a user section by a base coverage type, an audience height type and an
 * optional custom height; D4UserSectionSegmentsType holds a list of them.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D4UserSectionSegmentType", propOrder = {
    "baseCoverageType",
    "audienceHeightType",
    "customAudienceHeight"
})
public class D4UserSectionSegmentType {

    // Both enums are declared as xs:string in the schema; as object fields, either can be null and
    // is then left out of the XML.
    @XmlSchemaType(name = "string")
    protected CoverageZoneEnum baseCoverageType;
    @XmlSchemaType(name = "string")
    protected AudienceHeightTypeEnum audienceHeightType;
    // Boxed Double so an unset height is absent rather than 0.0.
    protected Double customAudienceHeight;
    public CoverageZoneEnum getBaseCoverageType() {
        return baseCoverageType;
    }

    public void setBaseCoverageType(CoverageZoneEnum value) {
        this.baseCoverageType = value;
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
