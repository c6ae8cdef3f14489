/*
 * Holds one coverage zone for JAXB; with FIELD access the protected fields, not the accessors, are
 * read and written during marshalling, and propOrder fixes the order of the child elements.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoverageZoneType", propOrder = {
    "faces",
    "uniformHeight",
    "uniformHeightType",
    "customHeight",
    "audienceHeights"
})
public class CoverageZoneType {

    // Required only in the generated schema sense; plain unmarshalling without schema validation
    // still leaves this null when the element is missing.
    @XmlElement(required = true)
    protected String faces;
    // Boxed so an absent element stays null rather than false; isUniformHeight can therefore
    // return null, and unboxing that null throws NullPointerException.
    protected Boolean uniformHeight;
    @XmlSchemaType(name = "string")
    protected AudienceHeightTypeEnum uniformHeightType;
    protected Double customHeight;
    protected String audienceHeights;

    public String getFaces() {
        return faces;
    }

    public void setFaces(String value) {
        this.faces = value;
    }

    public Boolean isUniformHeight() {
        return uniformHeight;
    }

    public void setUniformHeight(Boolean value) {
        this.uniformHeight = value;
    }

    public AudienceHeightTypeEnum getUniformHeightType() {
        return uniformHeightType;
    }

    public void setUniformHeightType(AudienceHeightTypeEnum value) {
        this.uniformHeightType = value;
    }

    public Double getCustomHeight() {
        return customHeight;
    }

    public void setCustomHeight(Double value) {
        this.customHeight = value;
    }

    public String getAudienceHeights() {
        return audienceHeights;
    }

    public void setAudienceHeights(String value) {
        this.audienceHeights = value;
    }

}
