package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper around a repeated markerGroup element, which may occur zero or more times.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceMarkerGroupsType", propOrder = {
    "markerGroup"
})
public class SliceMarkerGroupsType {

    protected List<SliceMarkerGroupType> markerGroup;

    /**
     * Gets the value of the markerGroup property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the markerGroup property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getMarkerGroup().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link SliceMarkerGroupType }
     *
     *
     */
    public List<SliceMarkerGroupType> getMarkerGroup() {
        // Creating the list lazily means callers never see null, and changes to the returned list
        // go into the object.
        if (markerGroup == null) {
            markerGroup = new ArrayList<>();
        }
        return this.markerGroup;
    }

}
