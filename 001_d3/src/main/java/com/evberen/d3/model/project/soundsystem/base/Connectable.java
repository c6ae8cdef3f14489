/*
 * Extends physical entities with a settable tilt angle and a relative position matrix.
 */
package com.evberen.d3.model.project.soundsystem.base;

import org.apache.commons.math3.linear.RealMatrix;

public interface Connectable extends PhysicalEntity {
	
	double getTiltAngle();
	void setTiltAngle(double tiltAngle);
	
	RealMatrix getRelativePositionMatrix();
	void setRelativePositionMatrix(RealMatrix relativePositionMatrix);

}
