/*
 * Holds three mutable double coordinates, with value equality and hashing over all three
 * coordinates and a "(x, y, z)" text form.
 */
package com.evberen.d3.model.base;

import java.util.Objects;

/**
 * A mutable point (or vector) in the project's 3D space.
 */
public class Point {

	private double x;
	private double y;
	private double z;

	public Point(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Copies the three coordinates, so later setter calls on either point leave the other one
	 * unchanged.
	 */
	public Point(Point copy) {
		this(copy.getX(), copy.getY(), copy.getZ());
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	/**
	 * Equal when all three coordinates are exactly equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Point)) {
			return false;
		}
		Point other = (Point) obj;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which agrees
		// with the Double hashes that Objects.hash combines below.
		return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0 && Double.compare(z, other.z) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y, z);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
