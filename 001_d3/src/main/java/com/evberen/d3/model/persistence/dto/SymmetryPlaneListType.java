package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper holding the repeated symmetryPlane elements in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SymmetryPlaneListType", propOrder = { "symmetryPlane" })
public class SymmetryPlaneListType {

	protected List<SymmetryPlaneType> symmetryPlane;

	/**
	 * Gets the value of the symmetryPlane property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the symmetryPlane property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getSymmetryPlane().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link SymmetryPlaneType }
	 * 
	 * 
	 */
	public List<SymmetryPlaneType> getSymmetryPlane() {
		// Lazily created so it never returns null; an empty list writes no elements.
		if (symmetryPlane == null) {
			symmetryPlane = new ArrayList<SymmetryPlaneType>();
		}
		return this.symmetryPlane;
	}

}
