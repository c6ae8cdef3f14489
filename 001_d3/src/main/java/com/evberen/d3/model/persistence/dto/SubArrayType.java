package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One sub-array: its pattern, a delay, and the connectibles it holds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubArrayType", propOrder = { "pattern", "delay", "connectibles" })
public class SubArrayType {

	@XmlElement(required = true)
	protected SubArrayPatternType pattern;
	// Primitive, so a missing delay reads as 0.0 and is always written out.
	protected double delay;
	// Optional; null when absent, so callers must check before use.
	protected ConnectiblesType connectibles;

	/**
	 * Gets the value of the pattern property.
	 * 
	 * @return possible object is {@link SubArrayPatternType }
	 * 
	 */
	public SubArrayPatternType getPattern() {
		return pattern;
	}

	/**
	 * Sets the value of the pattern property.
	 * 
	 * @param value allowed object is {@link SubArrayPatternType }
	 * 
	 */
	public void setPattern(SubArrayPatternType value) {
		this.pattern = value;
	}

	/**
	 * Gets the value of the delay property.
	 * 
	 */
	public double getDelay() {
		return delay;
	}

	/**
	 * Sets the value of the delay property.
	 * 
	 */
	public void setDelay(double value) {
		this.delay = value;
	}

	/**
	 * Gets the value of the connectibles property.
	 * 
	 * @return possible object is {@link ConnectiblesType }
	 * 
	 */
	public ConnectiblesType getConnectibles() {
		return connectibles;
	}

	/**
	 * Sets the value of the connectibles property.
	 * 
	 * @param value allowed object is {@link ConnectiblesType }
	 * 
	 */
	public void setConnectibles(ConnectiblesType value) {
		this.connectibles = value;
	}

}
