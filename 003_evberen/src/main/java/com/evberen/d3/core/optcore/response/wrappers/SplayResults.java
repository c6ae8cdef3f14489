/*
 * Holds splay output values that are fixed in the constructor: an array of pin indices, four
 * doubles and an escape state string.
 */
package com.evberen.d3.core.optcore.response.wrappers;

public class SplayResults {

	private final int[] pinIndices;
	private final double gain;
	private final double covErr;
	private final double rollHi;
	private final String escapeState;
	private final double aimDeg;


	public SplayResults(int[] pinIndices, double gain, double covErr, double rollHi, String escapeState, double aimDeg) {

		// The array reference is kept as given, so later changes the caller makes to it show
		// through getPinIndices.
		this.pinIndices = pinIndices;
		this.gain = gain;
		this.covErr = covErr;
		this.rollHi = rollHi;
		// No null check here, unlike ConfigMeta, so getEscapeState can return null if null was
		// passed in.
		this.escapeState = escapeState;
		this.aimDeg = aimDeg;
	}


	public int[] getPinIndices() {
		return pinIndices;
	}

	public double getG() {
		return gain;
	}

	public double getCovErr() {
		return covErr;
	}

	public double getRollHi() {
		return rollHi;
	}

	public String getEscapeState() {
		return escapeState;
	}

	public double getAimDeg() {
		return aimDeg;
	}
}
