/*
 * Places one speaker setup in a 2D layout by pairing a setup reference with x and y coordinates.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpeakerLayoutType", propOrder = { "speakerSetupRef", "layoutX", "layoutY" })
public class SpeakerLayoutType {

	// A plain long rather than an object link, so nothing here checks that it refers to an
	// existing setup; an absent element reads as 0.
	protected long speakerSetupRef;
	// Primitive doubles, so absent coordinates read as 0.0.
	protected double layoutX;
	protected double layoutY;

	public long getSpeakerSetupRef() {
		return speakerSetupRef;
	}

	public void setSpeakerSetupRef(long value) {
		this.speakerSetupRef = value;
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

}
