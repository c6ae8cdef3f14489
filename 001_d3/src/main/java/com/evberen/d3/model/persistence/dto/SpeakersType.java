package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper holding the repeated speaker elements in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpeakersType", propOrder = { "speaker" })
public class SpeakersType {

	protected List<SpeakerSetupType> speaker;

	/**
	 * Gets the value of the speaker property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the speaker property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getSpeaker().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link SpeakerSetupType }
	 * 
	 * 
	 */
	public List<SpeakerSetupType> getSpeaker() {
		// Lazily created so callers never get null; an absent element list and an empty list both
		// marshal to nothing.
		if (speaker == null) {
			speaker = new ArrayList<SpeakerSetupType>();
		}
		return this.speaker;
	}

}
