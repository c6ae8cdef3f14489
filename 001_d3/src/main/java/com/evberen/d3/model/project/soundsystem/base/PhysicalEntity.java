package com.evberen.d3.model.project.soundsystem.base;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * Objects is physical entity if it has a spatial position
 *
 */
public interface PhysicalEntity extends LibraryEntity {
	
	/**
	 * Position held as a commons-math RealMatrix in the shared space of the scene.
	 */
	RealMatrix getAbsolutePositionMatrix();
	void setAbsolutePositionMatrix(RealMatrix absolutePositionMatrix);
	
	
}
