/*
 * Final three-coordinate point that only delegates to Point's constructors.
 */
package com.evberen.d3.model.base;

public final class Point3d extends Point {

	public Point3d(double x, double y, double z) {
		super(x, y, z);
	}
	
	public Point3d(Point copy) {
		super(copy);
	}

}
