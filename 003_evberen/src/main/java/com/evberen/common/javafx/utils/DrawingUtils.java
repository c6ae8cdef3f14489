package com.evberen.common.javafx.utils;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.layout.Region;

/**
 * Helpers for drawing nodes in a pane.
 */
public final class DrawingUtils {

	private DrawingUtils() {
	}

	/**
	 * Places the node so that its centre lies on the given point of its parent.
	 */
	public static void setCenterPoint(Node node, Point2D center) {
		double width;
		double height;
		if (node instanceof Region) {
			Region region = (Region) node;
			// A region not laid out yet has width 0, so its preferred size is used instead.
			width = region.getWidth() > 0 ? region.getWidth() : region.prefWidth(-1);
			height = region.getHeight() > 0 ? region.getHeight() : region.prefHeight(-1);
		} else {
			Bounds bounds = node.getLayoutBounds();
			width = bounds.getWidth();
			height = bounds.getHeight();
		}
		// relocate sets the layout position. For example, centre (100, 50) with size 40 x 20 gives
		// (80, 40).
		node.relocate(center.getX() - width / 2.0, center.getY() - height / 2.0);
	}
}
