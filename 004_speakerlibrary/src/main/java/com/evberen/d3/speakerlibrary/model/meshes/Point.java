package com.evberen.d3.speakerlibrary.model.meshes;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A mesh vertex in millimetres, stored as three doubles in x, y, z order.
 */
public class Point {

	/**
	 * Final fields: once built, a Point never changes.
	 */
	private final double x;
	private final double y;
	private final double z;

	public Point(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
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

	/**
	 * 24 bytes, read back inline by Mesh.read.
	 */
	public void write(DataOutputStream out) throws IOException {
		// Three big-endian doubles of 8 bytes each, so x, y, z must stay in this order.
		out.writeDouble(x);
		out.writeDouble(y);
		out.writeDouble(z);
	}
}
