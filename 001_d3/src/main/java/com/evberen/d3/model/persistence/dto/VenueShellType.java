package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Top-level venue geometry holder with a single root group.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VenueShellType", propOrder = { "root" })
public class VenueShellType {

	// Required in the schema but not checked here; callers should handle a null root.
	@XmlElement(required = true)
	protected GroupType root;

	/**
	 * Gets the value of the root property.
	 * 
	 * @return possible object is {@link GroupType }
	 * 
	 */
	public GroupType getRoot() {
		return root;
	}

	/**
	 * Sets the value of the root property.
	 * 
	 * @param value allowed object is {@link GroupType }
	 * 
	 */
	public void setRoot(GroupType value) {
		this.root = value;
	}

}
