/*
 * Binds a project document to two child elements, header then venue in propOrder order, with JAXB
 * reading and writing the fields directly.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D3ProjectType", propOrder = {
    "header",
    "venue"
})
public class D3ProjectType {

    // Both elements are required only in the schema; without validation a missing one unmarshals
    // as null.
    @XmlElement(required = true)
    protected HeaderType header;
    @XmlElement(required = true)
    protected VenueType venue;
    public HeaderType getHeader() {
        return header;
    }

    public void setHeader(HeaderType value) {
        this.header = value;
    }

    public VenueType getVenue() {
        return venue;
    }

    public void setVenue(VenueType value) {
        this.venue = value;
    }

}
