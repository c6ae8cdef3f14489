package com.evberen.common.sketchup.model;

import static org.bytedeco.javacpp.sketchup.*;

/**
 * A point copied out of an SDK SUPoint3D, so it stays valid after the SDK object is gone; coordinates are
 * in inches.
 */
public class SkpPoint3D {

	private final double x;
	private final double y;
	private final double z;

	/**
	 * Reads all three coordinates at construction; later changes to the SDK point are not seen
	 * here. Only this package creates instances.
	 */
	SkpPoint3D(SUPoint3D suPoint3D) {
		this.x = suPoint3D.x();
		this.y = suPoint3D.y();
		this.z = suPoint3D.z();
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
