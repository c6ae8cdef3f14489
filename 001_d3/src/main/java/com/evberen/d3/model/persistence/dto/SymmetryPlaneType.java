package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A plane given by a start point and a direction; every numeric field is primitive and always
 * written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SymmetryPlaneType", propOrder = { "id", "name", "visible", "startPointX", "startPointY", "direction" })
public class SymmetryPlaneType {

	// Referenced by SymmetryGroupType.symmetryPlaneId; an unset id is 0 and may collide with such
	// references.
	protected long id;
	@XmlElement(required = true)
	protected String name;
	protected boolean visible;
	// Only X and Y are stored, so the plane is described by a 2D point plus a direction.
	protected double startPointX;
	protected double startPointY;
	// Defaults to 0.0 when absent.
	protected double direction;

	/**
	 * Gets the value of the id property.
	 * 
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 */
	public void setId(long value) {
		this.id = value;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the visible property.
	 * 
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Sets the value of the visible property.
	 * 
	 */
	public void setVisible(boolean value) {
		this.visible = value;
	}

	/**
	 * Gets the value of the startPointX property.
	 * 
	 */
	public double getStartPointX() {
		return startPointX;
	}

	/**
	 * Sets the value of the startPointX property.
	 * 
	 */
	public void setStartPointX(double value) {
		this.startPointX = value;
	}

	/**
	 * Gets the value of the startPointY property.
	 * 
	 */
	public double getStartPointY() {
		return startPointY;
	}

	/**
	 * Sets the value of the startPointY property.
	 * 
	 */
	public void setStartPointY(double value) {
		this.startPointY = value;
	}

	/**
	 * Gets the value of the direction property.
	 * 
	 */
	public double getDirection() {
		return direction;
	}

	/**
	 * Sets the value of the direction property.
	 * 
	 */
	public void setDirection(double value) {
		this.direction = value;
	}

}
