package com.evberen.common.javafx.utils;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.Shape3D;

/**
 * Debug aids for the 3D scene: bounding boxes and axes of nodes, in the coordinates of the node's parent.
 */
public final class DebugFxUtils {

	/**
	 * The thickness is in scene units and does not change with the node's size.
	 */
	private static final double AXIS_THICKNESS = 0.02;

	private DebugFxUtils() {
	}

	/**
	 * A wire-frame box around the parent bounds of the node.
	 */
	public static Group getBoundingBox(Node node) {
		// The bounds are in parent coordinates, so the box lines up only when it is added to the
		// node's parent.
		Bounds bounds = node.getBoundsInParent();
		Box box = new Box(bounds.getWidth(), bounds.getHeight(), bounds.getDepth());
		// A Box is centred on its origin, so it is moved to the centre of the bounds.
		box.setTranslateX(bounds.getCenterX());
		box.setTranslateY(bounds.getCenterY());
		box.setTranslateZ(bounds.getCenterZ());
		box.setDrawMode(DrawMode.LINE);
		box.setMaterial(new PhongMaterial(Color.MAGENTA));
		// Debug shapes must not catch picks or clicks meant for the model.
		noPick(box);
		return new Group(box);
	}

	/**
	 * Red x, green y and blue z axes from the centre of the node, as long as its bounds.
	 */
	public static Group getAxes(Node node) {
		Bounds bounds = node.getBoundsInParent();
		double length = Math.max(bounds.getWidth(), Math.max(bounds.getHeight(), bounds.getDepth()));
		// Empty bounds have negative sizes; an axis length of 1 is used instead.
		if (length <= 0) {
			length = 1.0;
		}
		Box x = axis(length, AXIS_THICKNESS, AXIS_THICKNESS, Color.RED);
		// Each axis box is centred on its origin, so it is shifted by half its length to start at
		// the centre and point the positive way.
		x.setTranslateX(length / 2.0);
		Box y = axis(AXIS_THICKNESS, length, AXIS_THICKNESS, Color.GREEN);
		y.setTranslateY(length / 2.0);
		Box z = axis(AXIS_THICKNESS, AXIS_THICKNESS, length, Color.BLUE);
		z.setTranslateZ(length / 2.0);
		Group result = new Group(x, y, z);
		result.setTranslateX(bounds.getCenterX());
		result.setTranslateY(bounds.getCenterY());
		result.setTranslateZ(bounds.getCenterZ());
		return result;
	}

	private static Box axis(double w, double h, double d, Color color) {
		Box box = new Box(w, h, d);
		box.setMaterial(new PhongMaterial(color));
		noPick(box);
		return box;
	}

	private static void noPick(Shape3D shape) {
		// Mouse-transparent shapes let picks and clicks reach the nodes behind them.
		shape.setMouseTransparent(true);
	}
}
