/*
 * Wraps the repeated segment elements of a slice in one list for XML binding.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceSegmentsType", propOrder = { "segment" })
public class SliceSegmentsType {

	protected List<SliceSegmentType> segment;

	// Creates the list on first call and returns the live list, never null; there is no setter, so
	// callers fill it by adding to this list.
	public List<SliceSegmentType> getSegment() {
		if (segment == null) {
			segment = new ArrayList<SliceSegmentType>();
		}
		return this.segment;
	}

}
