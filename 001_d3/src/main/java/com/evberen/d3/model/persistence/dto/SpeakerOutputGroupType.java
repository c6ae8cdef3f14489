/*
 * Describes one speaker output group with the same id, name, layout, gain and delay fields as an
 * input group, but holds a required list of elemental group entries as long values in place of
 * speakers.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpeakerOutputGroupType", propOrder = { "id", "name", "layoutX", "layoutY", "gain", "delay", "elementalGroups" })
public class SpeakerOutputGroupType {

	// Primitive long, so an absent id reads as 0; uniqueness is not checked here.
	protected long id;
	@XmlElement(required = true)
	protected String name;
	// Primitive doubles, so absent elements read as 0.0 and are always written on output.
	protected double layoutX;
	protected double layoutY;
	protected double gain;
	protected double delay;
	// Mandatory in the schema but can still be null, because JAXB only enforces it under
	// validation.
	@XmlElement(required = true)
	protected LongListType elementalGroups;

	public long getId() {
		return id;
	}

	public void setId(long value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public double getLayoutX() {
		return layoutX;
	}

	public void setLayoutX(double value) {
		this.layoutX = value;
	}

	public double getLayoutY() {
		return layoutY;
	}

	public void setLayoutY(double value) {
		this.layoutY = value;
	}

	public double getGain() {
		return gain;
	}

	public void setGain(double value) {
		this.gain = value;
	}

	public double getDelay() {
		return delay;
	}

	public void setDelay(double value) {
		this.delay = value;
	}

	public LongListType getElementalGroups() {
		return elementalGroups;
	}

	public void setElementalGroups(LongListType value) {
		this.elementalGroups = value;
	}

}
