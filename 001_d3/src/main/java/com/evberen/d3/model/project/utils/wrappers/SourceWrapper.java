/*
 * Reads a source's position from its transform matrix and reports whether a filter set is assigned
 * to it.
 */
package com.evberen.d3.model.project.utils.wrappers;

import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.devices.Source;

import org.apache.commons.math3.linear.RealMatrix;

public final class SourceWrapper {

	private Source source;

	public SourceWrapper(Source source) {
		super();
		this.source = source;
	}

	
	public Point getSourcePosition() {
		RealMatrix positionMatrix = source.getPositionMatrix();
		if (positionMatrix != null) {
			// Premultiplying by the row vector [0, 0, 0, 1] returns the matrix's last row, so a
			// last row of [2, 5, 1, 1] gives Point(2, 5, 1).
			double[] result = positionMatrix.preMultiply(new double[] { 0, 0, 0, 1 });
			return new Point(result[0], result[1], result[2]);
		}
		// A source without a position matrix has no position, and callers get null.
		return null;
	}
	
		
	/**
	 * @return true if this source has a filter assigned.
	 */
	public boolean isActive() {
		return source.getFilterSet() != null;
	}
	
}
