package com.evberen.d3.model.base;

/**
 * An axis-aligned box: its minimum corner and its extents along X (width), Y (height) and Z (depth).
 */
public class Bounds {

	private final double x;
	private final double y;
	private final double z;
	private final double width;
	private final double height;
	private final double depth;

	/**
	 * Extents are stored as given and not checked, so they can be negative or infinite, as
	 * calcVerticesBounds returns for no vertices.
	 */
	public Bounds(double x, double y, double z, double width, double height, double depth) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.width = width;
		this.height = height;
		this.depth = depth;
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

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double getDepth() {
		return depth;
	}
}
