package com.evberen.d3.ui.base.utils;

import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.base.Point3d;

import javafx.geometry.Point3D;

/**
 * Conversions between the JavaFX geometry types and the model geometry types.
 */
public final class Fx2ModelUtils {

	private Fx2ModelUtils() {
	}

	/**
	 * @return the model point as a JavaFX point, or null for null
	 */
	public static Point3D toPoint3D(Point point) {
		return point == null ? null : new Point3D(point.getX(), point.getY(), point.getZ());
	}

	/**
	 * @return the JavaFX point as a model point, or null for null
	 */
	public static Point3d toPoint3D(Point3D point) {
		// This has the same name as the other overload; the argument type picks the direction, and
		// a bare null needs a cast to choose one.
		return point == null ? null : new Point3d(point.getX(), point.getY(), point.getZ());
	}
}
