package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper holding the repeated symmetryGroup elements in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SymmetryGroupListType", propOrder = { "symmetryGroup" })
public class SymmetryGroupListType {

	protected List<SymmetryGroupType> symmetryGroup;

	/**
	 * Gets the value of the symmetryGroup property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the symmetryGroup property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getSymmetryGroup().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link SymmetryGroupType }
	 * 
	 * 
	 */
	public List<SymmetryGroupType> getSymmetryGroup() {
		// Lazily created so it never returns null; an empty list writes no elements.
		if (symmetryGroup == null) {
			symmetryGroup = new ArrayList<SymmetryGroupType>();
		}
		return this.symmetryGroup;
	}

}
