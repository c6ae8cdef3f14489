/*
 * Models a single loudspeaker with absolute and relative position matrices, each setter firing a
 * property-change event after the field is updated. Unlike Cabinet, it keeps no tilt.
 */
package com.evberen.d3.model.project.soundsystem.devices;

import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;

import org.apache.commons.math3.linear.RealMatrix;

public class Loudspeaker extends AbstractSpeaker {

	private RealMatrix positionMatrix;
	private RealMatrix relativePositionMatrix;

	public Loudspeaker(long id, String libraryId) {
		super(id, libraryId);
	}

	@Override
	public RealMatrix getAbsolutePositionMatrix() {
		return positionMatrix;
	}

	@Override
	public void setAbsolutePositionMatrix(RealMatrix positionMatrix) {
		RealMatrix oldValue = this.positionMatrix;
		this.positionMatrix = positionMatrix;

		propertyListeners.invokePropertyChangedEvent("positionMatrix", oldValue, positionMatrix);
	}

	@Override
	public double getTiltAngle() {
		// Tilt is fixed at zero whatever angle was passed to setTiltAngle earlier.
		return 0;
	}

	/**
	 * Ignores the angle and fires no event, so tilt listeners never hear from a Loudspeaker.
	 */
	@Override
	public void setTiltAngle(double angle) {
		// does nothing
	}

	@Override
	public RealMatrix getRelativePositionMatrix() {
		return relativePositionMatrix;
	}

	@Override
	public void setRelativePositionMatrix(RealMatrix positionMatrix) {
		RealMatrix oldValue = this.relativePositionMatrix;
		this.relativePositionMatrix = positionMatrix;

		propertyListeners.invokePropertyChangedEvent("relativePositionMatrix", oldValue, positionMatrix);
	}
}
