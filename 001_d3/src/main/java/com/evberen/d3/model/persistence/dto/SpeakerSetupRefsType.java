/*
 * Holds a list of speaker setup references, each written as its own speakerSetupRef element with a
 * long value.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpeakerSetupRefsType", propOrder = { "speakerSetupRef" })
public class SpeakerSetupRefsType {

	// Tells JAXB that each list item binds as a Long element.
	@XmlElement(type = Long.class)
	protected List<Long> speakerSetupRef;

	// Creates the list lazily and returns the live list, never null; duplicates are not filtered.
	public List<Long> getSpeakerSetupRef() {
		if (speakerSetupRef == null) {
			speakerSetupRef = new ArrayList<Long>();
		}
		return this.speakerSetupRef;
	}

}
