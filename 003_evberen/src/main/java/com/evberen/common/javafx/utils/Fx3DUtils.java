package com.evberen.common.javafx.utils;

import javafx.geometry.Point3D;
import javafx.scene.shape.Cylinder;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * Helpers between the 3D model maths and JavaFX 3D nodes.
 */
public final class Fx3DUtils {

	private static final Point3D Y_AXIS = new Point3D(0, 1, 0);

	private Fx3DUtils() {
	}

	/**
	 * Turns a 4x4 homogeneous matrix of the model (row vectors, translation in the last row) into a JavaFX
	 * transform, which acts on column vectors: the JavaFX matrix is its transpose.
	 */
	public static Transform toFxMatrix(RealMatrix matrix) {
		// Affine takes its values row by row, with tx, ty and tz at the end of each row. Model
		// entry (i, j) goes to JavaFX (j, i), so the model's last row becomes the translation
		// column, and the model's last column is dropped.
		return new Affine(
				matrix.getEntry(0, 0), matrix.getEntry(1, 0), matrix.getEntry(2, 0), matrix.getEntry(3, 0),
				matrix.getEntry(0, 1), matrix.getEntry(1, 1), matrix.getEntry(2, 1), matrix.getEntry(3, 1),
				matrix.getEntry(0, 2), matrix.getEntry(1, 2), matrix.getEntry(2, 2), matrix.getEntry(3, 2));
	}

	/**
	 * Flattens points into interleaved x, y, z floats, as a {@code TriangleMesh} takes them.
	 */
	public static float[] toArray(Point3D[] points) {
		// Three floats per point; the doubles are narrowed to float.
		float[] result = new float[points.length * 3];
		int index = 0;
		for (Point3D point : points) {
			result[index++] = (float) point.getX();
			result[index++] = (float) point.getY();
			result[index++] = (float) point.getZ();
		}
		return result;
	}

	/**
	 * Stretches and places a cylinder so that it runs from {@code start} to {@code end}.
	 */
	public static void updateCylinder(Point3D start, Point3D end, Cylinder cylinder) {
		Point3D diff = end.subtract(start);
		double height = diff.magnitude();
		Point3D mid = start.midpoint(end);

		// A Cylinder is centred on its origin and lies along y, so it is moved to the midpoint and
		// y is turned onto diff.
		Translate moveToMidpoint = new Translate(mid.getX(), mid.getY(), mid.getZ());

		// This axis is perpendicular to both diff and y. Turning by -angle about it takes y onto
		// diff.
		Point3D axisOfRotation = diff.crossProduct(Y_AXIS);
		// A zero length would normalize a zero vector, so the angle is set to 0 instead.
		double angle = height == 0.0 ? 0.0 : Math.acos(diff.normalize().dotProduct(Y_AXIS));
		Rotate rotateAroundCenter;
		// This is also zero when start equals end.
		if (axisOfRotation.magnitude() == 0.0) {
			// Parallel to the y axis: no turn, or half a turn about x when pointing down.
			rotateAroundCenter = new Rotate(diff.getY() < 0 ? 180.0 : 0.0, Rotate.X_AXIS);
		} else {
			rotateAroundCenter = new Rotate(-Math.toDegrees(angle), axisOfRotation);
		}

		// When start equals end, the height is 0.
		cylinder.setHeight(height);
		// The rotation is listed after the translation, so it acts first, about the cylinder's own
		// centre. setAll replaces earlier transforms, so repeated calls do not stack.
		cylinder.getTransforms().setAll(moveToMidpoint, rotateAroundCenter);
	}
}
