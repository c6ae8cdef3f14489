/*
 * Holds a speaker's flags as a list of enum values for XML binding.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpeakerFlagsType", propOrder = { "flag" })
public class SpeakerFlagsType {

	// Each entry is written as its own flag element, holding the enum's XML text.
	@XmlSchemaType(name = "string")
	protected List<SpeakerFlagEnum> flag;

	// Creates the list lazily and returns it, never null; callers change the flags by editing this
	// list.
	public List<SpeakerFlagEnum> getFlag() {
		if (flag == null) {
			flag = new ArrayList<SpeakerFlagEnum>();
		}
		return this.flag;
	}

}
