package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Pairs the plane list with the group list; groups point at planes by symmetryPlaneId.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SymmetryConfigurationType", propOrder = { "symmetryPlanes", "symmetryGroups" })
public class SymmetryConfigurationType {

	// Both are required in the schema but nothing here enforces it, so either may be null after
	// reading.
	@XmlElement(required = true)
	protected SymmetryPlaneListType symmetryPlanes;
	@XmlElement(required = true)
	protected SymmetryGroupListType symmetryGroups;

	/**
	 * Gets the value of the symmetryPlanes property.
	 * 
	 * @return possible object is {@link SymmetryPlaneListType }
	 * 
	 */
	public SymmetryPlaneListType getSymmetryPlanes() {
		return symmetryPlanes;
	}

	/**
	 * Sets the value of the symmetryPlanes property.
	 * 
	 * @param value allowed object is {@link SymmetryPlaneListType }
	 * 
	 */
	public void setSymmetryPlanes(SymmetryPlaneListType value) {
		this.symmetryPlanes = value;
	}

	/**
	 * Gets the value of the symmetryGroups property.
	 * 
	 * @return possible object is {@link SymmetryGroupListType }
	 * 
	 */
	public SymmetryGroupListType getSymmetryGroups() {
		return symmetryGroups;
	}

	/**
	 * Sets the value of the symmetryGroups property.
	 * 
	 * @param value allowed object is {@link SymmetryGroupListType }
	 * 
	 */
	public void setSymmetryGroups(SymmetryGroupListType value) {
		this.symmetryGroups = value;
	}

}
