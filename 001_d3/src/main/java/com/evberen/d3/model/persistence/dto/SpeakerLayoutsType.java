/*
 * Wraps the repeated speaker layout elements in one list for XML binding.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpeakerLayoutsType", propOrder = { "speakerLayout" })
public class SpeakerLayoutsType {

	protected List<SpeakerLayoutType> speakerLayout;

	// Creates the list on first call and returns the live list, never null; with no setter,
	// callers add to this list.
	public List<SpeakerLayoutType> getSpeakerLayout() {
		if (speakerLayout == null) {
			speakerLayout = new ArrayList<SpeakerLayoutType>();
		}
		return this.speakerLayout;
	}

}
