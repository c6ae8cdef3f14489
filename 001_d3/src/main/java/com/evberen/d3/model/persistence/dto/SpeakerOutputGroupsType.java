/*
 * Wraps the repeated output group elements in one list for XML binding.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpeakerOutputGroupsType", propOrder = { "outputGroup" })
public class SpeakerOutputGroupsType {

	protected List<SpeakerOutputGroupType> outputGroup;

	// Creates the list on first call and returns the live list, never null; it is filled by adding
	// to this list.
	public List<SpeakerOutputGroupType> getOutputGroup() {
		if (outputGroup == null) {
			outputGroup = new ArrayList<SpeakerOutputGroupType>();
		}
		return this.outputGroup;
	}

}
