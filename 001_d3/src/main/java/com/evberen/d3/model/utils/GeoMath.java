package com.evberen.d3.model.utils;

import com.evberen.d3.model.base.Bounds;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Geometry helpers on 4x4 homogeneous matrices.
 * <p>
 * Points are row vectors: a point is transformed as {@code [x y z 1] * M}, so the translation sits
 * in the last row and in a product {@code A.multiply(B)} the transform A is applied first.
 * Rotation matrices are the usual right-handed ones; applied to row vectors, a positive angle
 * turns a point the other way round (e.g. a rotation of +90 about Z takes +Y to +X).
 * Angles are in degrees.
 */
public final class GeoMath {

	private GeoMath() {
	}

	/**
	 * The matrix every placement chain starts from: no rotation, no translation.
	 */
	public static RealMatrix createInitialMatrix() {
		return MatrixUtils.createRealIdentityMatrix(4);
	}

	public static RealMatrix createTranslate(double x, double y, double z) {
		RealMatrix matrix = createInitialMatrix();
		// The translation goes in row 3 because points are row vectors. For example,
		// createTranslate(1, 2, 3) takes (0,0,0) to (1,2,3).
		matrix.setEntry(3, 0, x);
		matrix.setEntry(3, 1, y);
		matrix.setEntry(3, 2, z);
		return matrix;
	}

	public static RealMatrix createTranslate(Point point) {
		return createTranslate(point.getX(), point.getY(), point.getZ());
	}

	/**
	 * Rotation about X, then Y, then Z (the X rotation is applied first).
	 */
	public static RealMatrix createRotation(double xAngle, double yAngle, double zAngle) {
		double ax = Math.toRadians(xAngle);
		double ay = Math.toRadians(yAngle);
		double az = Math.toRadians(zAngle);
		RealMatrix rx = MatrixUtils.createRealMatrix(new double[][] {
				{ 1, 0, 0, 0 },
				{ 0, Math.cos(ax), -Math.sin(ax), 0 },
				{ 0, Math.sin(ax), Math.cos(ax), 0 },
				{ 0, 0, 0, 1 } });
		RealMatrix ry = MatrixUtils.createRealMatrix(new double[][] {
				{ Math.cos(ay), 0, Math.sin(ay), 0 },
				{ 0, 1, 0, 0 },
				{ -Math.sin(ay), 0, Math.cos(ay), 0 },
				{ 0, 0, 0, 1 } });
		RealMatrix rz = MatrixUtils.createRealMatrix(new double[][] {
				{ Math.cos(az), -Math.sin(az), 0, 0 },
				{ Math.sin(az), Math.cos(az), 0, 0 },
				{ 0, 0, 1, 0 },
				{ 0, 0, 0, 1 } });
		// With row vectors the left factor acts first. Swapping the factors changes the result
		// whenever two angles are non-zero.
		return rx.multiply(ry).multiply(rz);
	}

	/**
	 * The same rotation, about the given centre instead of the origin.
	 */
	public static RealMatrix createRotation(double xAngle, double yAngle, double zAngle, Point center) {
		// This moves the centre to the origin, rotates, then moves back. For example, a +90 turn
		// about Z with centre (1,0,0) takes (1,1,0) to (2,0,0).
		return createTranslate(negate(center))
				.multiply(createRotation(xAngle, yAngle, zAngle))
				.multiply(createTranslate(center));
	}

	/**
	 * Places a setup: tilt, then turn, both about the setup's origin, then moves it to its position.
	 */
	public static RealMatrix createSpeakerSetupMatrix(SpeakerSetup setup) {
		// The tilt about Y is applied before the turn about Z, and both happen before the
		// translation. The rotations therefore act about the setup's origin, not about the world
		// origin shifted by the position.
		return createRotation(0, setup.getTilt(), 0)
				.multiply(createRotation(0, 0, setup.getTurn()))
				.multiply(createTranslate(setup.getPosition()));
	}

	public static Point multiply(RealMatrix matrix, Point point) {
		double[] result = matrix.preMultiply(new double[] { point.getX(), point.getY(), point.getZ(), 1 });
		// This divides by the homogeneous w. The affine matrices built here keep w at 1, but a
		// matrix that gives w = 0 yields infinite or NaN coordinates.
		return new Point(result[0] / result[3], result[1] / result[3], result[2] / result[3]);
	}

	public static Point[] multiply(RealMatrix matrix, Point... points) {
		// Returns a new array of new points. An empty input gives an empty array.
		Point[] result = new Point[points.length];
		for (int i = 0; i < points.length; i++) {
			result[i] = multiply(matrix, points[i]);
		}
		return result;
	}

	/**
	 * Transforms vertices given one per row as {x, y, z}; the input is left unchanged.
	 */
	public static double[][] transformVertices(double[][] vertices, RealMatrix matrix) {
		double[][] result = new double[vertices.length][];
		for (int i = 0; i < vertices.length; i++) {
			// Only the first three entries of each row are read; a shorter row throws.
			Point point = multiply(matrix, new Point(vertices[i][0], vertices[i][1], vertices[i][2]));
			result[i] = new double[] { point.getX(), point.getY(), point.getZ() };
		}
		return result;
	}

	/**
	 * The vertex (one per row) with the lowest Z; null when there is none.
	 */
	public static Point findMinZVertex(double[][] vertices) {
		double[] min = null;
		for (double[] vertex : vertices) {
			// Strict less-than keeps the first of several vertices that share the lowest Z. The
			// returned point is a copy of that row.
			if (min == null || vertex[2] < min[2]) {
				min = vertex;
			}
		}
		return (min == null) ? null : new Point(min[0], min[1], min[2]);
	}

	/**
	 * Axis-aligned bounds of vertices given one per row. With no vertices the extents are not
	 * finite.
	 */
	public static Bounds calcVerticesBounds(double[][] vertices) {
		double[] min = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
		double[] max = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
		for (double[] vertex : vertices) {
			for (int i = 0; i < 3; i++) {
				min[i] = Math.min(min[i], vertex[i]);
				max[i] = Math.max(max[i], vertex[i]);
			}
		}
		// For example, vertices (0,0,0) and (2,3,1) give the corner (0,0,0) with width 2, height 3
		// and depth 1. With no vertices each extent is -inf minus +inf, which is negative
		// infinity.
		return new Bounds(min[0], min[1], min[2], max[0] - min[0], max[1] - min[1], max[2] - min[2]);
	}

	public static Point add(Point a, Point b) {
		return new Point(a.getX() + b.getX(), a.getY() + b.getY(), a.getZ() + b.getZ());
	}

	/**
	 * The vector from b to a.
	 */
	public static Point subtract(Point a, Point b) {
		// For example, subtract((3,1,0), (1,1,0)) gives (2,0,0).
		return new Point(a.getX() - b.getX(), a.getY() - b.getY(), a.getZ() - b.getZ());
	}

	public static Point negate(Point point) {
		return new Point(-point.getX(), -point.getY(), -point.getZ());
	}

	public static double vectorLength(Point vector) {
		// For example, (3, 4, 12) has length 13.
		return Math.sqrt(vector.getX() * vector.getX() + vector.getY() * vector.getY() + vector.getZ() * vector.getZ());
	}

	public static double distance(Point a, Point b) {
		return vectorLength(subtract(a, b));
	}
}
