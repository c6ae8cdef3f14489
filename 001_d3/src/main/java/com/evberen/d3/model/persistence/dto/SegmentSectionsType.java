package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper around a repeated section element, which may occur zero or more times.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SegmentSectionsType", propOrder = {
    "section"
})
public class SegmentSectionsType {

    protected List<SegmentSectionType> section;

    /**
     * Gets the value of the section property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the section property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getSection().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link SegmentSectionType }
     *
     *
     */
    public List<SegmentSectionType> getSection() {
        // Creating the list lazily means callers never see null and can add items straight to the
        // returned list.
        if (section == null) {
            section = new ArrayList<>();
        }
        return this.section;
    }

}
