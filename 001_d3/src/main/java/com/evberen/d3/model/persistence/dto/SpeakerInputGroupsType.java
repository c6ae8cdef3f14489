/*
 * Wraps the repeated input group elements in one list for XML binding.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpeakerInputGroupsType", propOrder = { "inputGroup" })
public class SpeakerInputGroupsType {

	protected List<SpeakerInputGroupType> inputGroup;

	// Creates the list on first call and returns the live list, never null; adding to it is the
	// only way to fill it.
	public List<SpeakerInputGroupType> getInputGroup() {
		if (inputGroup == null) {
			inputGroup = new ArrayList<SpeakerInputGroupType>();
		}
		return this.inputGroup;
	}

}
