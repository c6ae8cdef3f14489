package com.evberen.common.javafx.utils;

import java.util.List;

import javafx.geometry.Point2D;

/**
 * Helpers for absolute (pixel) layouts.
 */
public final class AbsLayoutUtils {

	private AbsLayoutUtils() {
	}

	/**
	 * The largest x and the largest y of the points, as one point.
	 *
	 * @return the point, or (0, 0) for an empty list
	 */
	public static Point2D getMaximumXY(List<Point2D> points) {
		// Without this check, an empty list would give (-infinity, -infinity).
		if (points.isEmpty()) {
			return Point2D.ZERO;
		}
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		for (Point2D point : points) {
			// The x and y maxima may come from different points. For example, (3, 1) and (1, 5)
			// give (3, 5).
			maxX = Math.max(maxX, point.getX());
			maxY = Math.max(maxY, point.getY());
		}
		return new Point2D(maxX, maxY);
	}
}
