/*
 * Models a single cabinet speaker that adds a tilt angle, an HF gain and two position matrices to
 * the shared speaker state. Each setter stores the new value first and then notifies property
 * listeners with the old and new values, so listeners see the change already applied.
 */
package com.evberen.d3.model.project.soundsystem.devices;

import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;

import org.apache.commons.math3.linear.RealMatrix;

public class Cabinet extends AbstractSpeaker {

	public static final String TILT_ANGLE = "tiltAngle";

	@PersistValue
	private double tiltAngle;
	@PersistValue
	private double hfGain;

	private RealMatrix positionMatrix;
	private RealMatrix relativePositionMatrix;

	public Cabinet(long id, String boxTypeId) {
		super(id, boxTypeId);
	}

	@Override
	public double getTiltAngle() {
		return tiltAngle;
	}

	@Override
	public void setTiltAngle(double tiltAngle) {
		double oldValue = this.tiltAngle;
		this.tiltAngle = tiltAngle;

		propertyListeners.invokePropertyChangedEvent(TILT_ANGLE, oldValue, tiltAngle);
	}

	@Override
	public RealMatrix getAbsolutePositionMatrix() {
		return positionMatrix;
	}

	@Override
	public void setAbsolutePositionMatrix(RealMatrix positionMatrix) {
		RealMatrix oldValue = this.positionMatrix;
		this.positionMatrix = positionMatrix;

		// Listeners receive this change under the key "positionMatrix", not
		// "absolutePositionMatrix".
		propertyListeners.invokePropertyChangedEvent("positionMatrix", oldValue, positionMatrix);
	}

	@Override
	public RealMatrix getRelativePositionMatrix() {
		return relativePositionMatrix;
	}

	@Override
	public void setRelativePositionMatrix(RealMatrix positionMatrix) {
		RealMatrix oldValue = this.relativePositionMatrix;
		this.relativePositionMatrix = positionMatrix;

		// Relative and absolute positions are kept independently; setting one never recomputes the
		// other.
		propertyListeners.invokePropertyChangedEvent("relativePositionMatrix", oldValue, positionMatrix);
	}

	public double getHFGain() {
		return hfGain;
	}

	public void setHFGain(double hfGain) {
		double oldValue = this.hfGain;
		this.hfGain = hfGain;

		propertyListeners.invokePropertyChangedEvent("hfGain", oldValue, hfGain);
	}
}
