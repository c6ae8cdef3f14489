/*
 * Wraps an SDK transform so that its 16 matrix values can be copied into a Java array.
 */
package com.evberen.common.sketchup.model;

import static org.bytedeco.javacpp.sketchup.*;

import org.bytedeco.javacpp.DoublePointer;

public class SkpTransformation {

	private SUTransformation suTransformation;
	
	public SkpTransformation(SUTransformation suTransformation) {
		this.suTransformation = new SUTransformation(suTransformation);
	}

	SUTransformation getSuTransformation() {
		return suTransformation;
	}
	
	/**
	 * Copies the 16 native values in the order the SDK stores them, and returns a new array on
	 * each call.
	 */
	public double[] getMatrix() {
		DoublePointer valuesPointer = suTransformation.values();
		double[] matrix = new double[16];
		valuesPointer.get(matrix);
		return matrix;
	}	
}
