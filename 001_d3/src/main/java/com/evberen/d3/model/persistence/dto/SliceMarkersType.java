package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper around a repeated marker element, which may occur zero or more times.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceMarkersType", propOrder = {
    "marker"
})
public class SliceMarkersType {

    protected List<SliceMarkerType> marker;

    /**
     * Gets the value of the marker property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the marker property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getMarker().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link SliceMarkerType }
     *
     *
     */
    public List<SliceMarkerType> getMarker() {
        // Creating the list lazily means callers never see null, and the returned list is the live
        // one.
        if (marker == null) {
            marker = new ArrayList<>();
        }
        return this.marker;
    }

}
