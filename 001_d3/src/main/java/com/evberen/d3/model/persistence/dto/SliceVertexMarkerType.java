/*
 * Marks one vertex of a slice with a number and a required 3D position.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceVertexMarkerType", propOrder = { "number", "position" })
public class SliceVertexMarkerType {

	// Primitive int, so a missing element reads as 0 and cannot be told apart from an explicit 0.
	protected int number;
	// Mandatory in the schema, but it can still be null unless validation is enabled.
	@XmlElement(required = true)
	protected Point3DType position;

	public int getNumber() {
		return number;
	}

	public void setNumber(int value) {
		this.number = value;
	}

	public Point3DType getPosition() {
		return position;
	}

	public void setPosition(Point3DType value) {
		this.position = value;
	}

}
