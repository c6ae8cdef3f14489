package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Extends ConnectibleType, so the base fields come first and these four follow in propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubGroupConnectibleType", propOrder = { "turn", "gain", "delay", "subs" })
public class SubGroupConnectibleType extends ConnectibleType {

	// Primitive values default to 0.0 when absent and are always written on output.
	protected double turn;
	protected double gain;
	protected double delay;
	// Nested connectibles; null when absent, which allows nesting of further groups.
	protected ConnectiblesType subs;

	/**
	 * Gets the value of the turn property.
	 * 
	 */
	public double getTurn() {
		return turn;
	}

	/**
	 * Sets the value of the turn property.
	 * 
	 */
	public void setTurn(double value) {
		this.turn = value;
	}

	/**
	 * Gets the value of the gain property.
	 * 
	 */
	public double getGain() {
		return gain;
	}

	/**
	 * Sets the value of the gain property.
	 * 
	 */
	public void setGain(double value) {
		this.gain = value;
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
	 * Gets the value of the subs property.
	 * 
	 * @return possible object is {@link ConnectiblesType }
	 * 
	 */
	public ConnectiblesType getSubs() {
		return subs;
	}

	/**
	 * Sets the value of the subs property.
	 * 
	 * @param value allowed object is {@link ConnectiblesType }
	 * 
	 */
	public void setSubs(ConnectiblesType value) {
		this.subs = value;
	}

}
