/*
 * Wraps the repeated segment elements of a user section in a single list.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D4UserSectionSegmentsType", propOrder = {
    "segment"
})
public class D4UserSectionSegmentsType {

    @XmlElement(name = "segment")
    protected List<D4UserSectionSegmentType> segment;
    public List<D4UserSectionSegmentType> getSegment() {
        // Created on first access, so the getter never returns null; with no setter, callers add
        // segments to the returned list.
        if (segment == null) {
            segment = new ArrayList<D4UserSectionSegmentType>();
        }
        return this.segment;
    }

}
