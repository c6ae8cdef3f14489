package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One symmetry group linking a set of speaker ids to a plane.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SymmetryGroupType", propOrder = { "id", "symmetryPlaneId", "isEnabled", "speakerIds" })
public class SymmetryGroupType {

	// Boxed, so the id may be absent and read as null, unlike the primitive plane reference.
	protected Long id;
	// Primitive, so a missing plane reference reads as 0; nothing here checks that a plane with
	// this id exists.
	protected long symmetryPlaneId;
	// Defaults to false when absent; its element name is isEnabled, hence the isIsEnabled getter.
	protected boolean isEnabled;
	// Required in the schema but may still be null after reading an incomplete document.
	@XmlElement(required = true)
	protected LongListType speakerIds;

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value allowed object is {@link Long }
	 * 
	 */
	public void setId(Long value) {
		this.id = value;
	}

	/**
	 * Gets the value of the symmetryPlaneId property.
	 * 
	 */
	public long getSymmetryPlaneId() {
		return symmetryPlaneId;
	}

	/**
	 * Sets the value of the symmetryPlaneId property.
	 * 
	 */
	public void setSymmetryPlaneId(long value) {
		this.symmetryPlaneId = value;
	}

	/**
	 * Gets the value of the isEnabled property.
	 * 
	 */
	public boolean isIsEnabled() {
		return isEnabled;
	}

	/**
	 * Sets the value of the isEnabled property.
	 * 
	 */
	public void setIsEnabled(boolean value) {
		this.isEnabled = value;
	}

	/**
	 * Gets the value of the speakerIds property.
	 * 
	 * @return possible object is {@link LongListType }
	 * 
	 */
	public LongListType getSpeakerIds() {
		return speakerIds;
	}

	/**
	 * Sets the value of the speakerIds property.
	 * 
	 * @param value allowed object is {@link LongListType }
	 * 
	 */
	public void setSpeakerIds(LongListType value) {
		this.speakerIds = value;
	}

}
