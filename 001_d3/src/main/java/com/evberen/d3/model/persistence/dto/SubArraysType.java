package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper holding the repeated subArray elements in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubArraysType", propOrder = { "subArray" })
public class SubArraysType {

	protected List<SubArrayType> subArray;

	/**
	 * Gets the value of the subArray property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the subArray property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getSubArray().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link SubArrayType }
	 * 
	 * 
	 */
	public List<SubArrayType> getSubArray() {
		// Created on first access so callers can add without a setter; never returns null.
		if (subArray == null) {
			subArray = new ArrayList<SubArrayType>();
		}
		return this.subArray;
	}

}
