/*
 * Holds the SPL display settings, the result resolution and a centre frequency, as JavaFX
 * properties so that views can bind to them and react to changes.
 */
package com.evberen.d3.ui.base.model.spl;

import com.evberen.d3.model.project.spl.resolution.Resolution;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;

public class UISplSettings {
	
	/**
	 * Starts at broadband rather than null.
	 */
	private ObjectProperty<Resolution> resolution = new SimpleObjectProperty<>(Resolution.BROADBAND);
	/**
	 * Starts at 0 until set; no range is enforced here.
	 */
	private DoubleProperty centerFrequency = new SimpleDoubleProperty();
	
	public UISplSettings() {
		
	}

	public ObjectProperty<Resolution> resolutionProperty() {
		return resolution;
	}
	
	public Resolution getResolution() {
		return resolution.get();
	}

	public void setResolution(Resolution resolution) {
		this.resolution.set(resolution);
	}

	public DoubleProperty centerFrequencyProperty() {
		return centerFrequency;
	}
	
	public double getCenterFrequency() {
		return centerFrequency.get();
	}

	public void setCenterFrequency(double centerFrequency) {
		this.centerFrequency.set(centerFrequency);
	}

}
