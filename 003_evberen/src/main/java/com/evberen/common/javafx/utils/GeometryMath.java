package com.evberen.common.javafx.utils;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;

import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.utils.GeoMath;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * Geometry on JavaFX points and 4x4 homogeneous matrices. The matrices are those of the model's
 * {@link GeoMath} (row vectors, translation in the last row); angles are in degrees.
 */
public final class GeometryMath {

	private GeometryMath() {
	}

	/**
	 * The matrix every position matrix starts from: the identity.
	 */
	public static RealMatrix createInitialMatrix() {
		return GeoMath.createInitialMatrix();
	}

	/**
	 * A translation by the given vector.
	 */
	public static RealMatrix createTranslate(Point3D vector) {
		return GeoMath.createTranslate(vector.getX(), vector.getY(), vector.getZ());
	}

	/**
	 * A rotation about the x, then the y, then the z axis, all through the pivot point.
	 *
	 * @param xAngle angle about the x axis in degrees
	 * @param yAngle angle about the y axis in degrees
	 * @param zAngle angle about the z axis in degrees
	 * @param pivot  point the rotation keeps in place
	 */
	public static RealMatrix createRotation(Double xAngle, Double yAngle, Double zAngle, Point3D pivot) {
		return GeoMath.createRotation(xAngle, yAngle, zAngle, new Point(pivot.getX(), pivot.getY(), pivot.getZ()));
	}

	/**
	 * The point of the segment from {@code start} to {@code end} closest to {@code point}.
	 */
	public static Point2D findClosestPoint(Point2D start, Point2D end, Point2D point) {
		Point2D segment = end.subtract(start);
		double lengthSquared = segment.dotProduct(segment);
		// A zero-length segment would divide by zero below; every point then maps to start.
		if (lengthSquared == 0.0) {
			return start;
		}
		// t places the projection on the segment, 0 at start and 1 at end. Start (0,0), end
		// (10,0), point (4,3): t = 40 / 100 = 0.4, giving (4,0).
		double t = point.subtract(start).dotProduct(segment) / lengthSquared;
		// Clamping keeps the result on the segment: point (15,2) gives t = 1.5, clamped to 1, so
		// (10,0).
		t = Math.max(0.0, Math.min(1.0, t));
		return start.add(segment.multiply(t));
	}

	/**
	 * The point with the smallest x.
	 *
	 * @return the point, or null for an empty list
	 */
	public static Point2D findMinX(List<Point2D> points) {
		Point2D result = null;
		for (Point2D point : points) {
			if (result == null || point.getX() < result.getX()) {
				result = point;
			}
		}
		return result;
	}

	/**
	 * The unit normal of a planar polygon given as interleaved x, y, z coordinates (Newell's method, so the
	 * normal follows the winding of the vertices).
	 *
	 * @return the unit normal, or (0, 0, 0) for a degenerate polygon
	 */
	public static Point3D computeNormalVector(double[] coords) {
		int count = coords.length / 3;
		double nx = 0;
		double ny = 0;
		double nz = 0;
		for (int i = 0; i < count; i++) {
			// Wrapping j to 0 adds the closing edge from the last vertex back to the first.
			int j = (i + 1) % count;
			double xi = coords[3 * i];
			double yi = coords[3 * i + 1];
			double zi = coords[3 * i + 2];
			double xj = coords[3 * j];
			double yj = coords[3 * j + 1];
			double zj = coords[3 * j + 2];
			// Triangle (0,0,0), (1,0,0), (0,1,0) sums to (0,0,1); the reversed order gives
			// (0,0,-1).
			nx += (yi - yj) * (zi + zj);
			ny += (zi - zj) * (xi + xj);
			nz += (xi - xj) * (yi + yj);
		}
		Point3D normal = new Point3D(nx, ny, nz);
		// Collinear input, fewer than three vertices or an empty array sum to zero, which is
		// returned as is.
		return normal.magnitude() == 0.0 ? normal : normal.normalize();
	}
}
