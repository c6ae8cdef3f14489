/*
 * Draws an axis drag line as a dense row of small spheres along one axis through the marker
 * origin. Only a central stretch of spheres is shown, and the line group itself is the guide. The
 * superclass positions and transforms the group before initObjects here adds the spheres. Each
 * sphere is named by its distance and styled through the connector's draggable marker.
 */
package com.evberen.common.ui.components.positionmarker.guides;

import com.evberen.common.ui.components.positionmarker.Draggable3DPositionMarker;
import com.evberen.common.ui.components.positionmarker.guides.components.NamedSphere;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;

import java.text.NumberFormat;
import java.util.Locale;

import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape3D;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;

/**
 * Small spherical 3D position marker drag line.
 */
public class SmallSphericalArrowDragLine extends ArrowDragLine {

	// in multiples of the marker size:
	private static final double DRAG_LINE_LENGTH = 50;
	/**
	 * Spheres whose step value lies within plus or minus this many marker sizes are shown, and the
	 * rest, out to DRAG_LINE_LENGTH, are created hidden.
	 */
	private static final double VISIBLE_DRAG_LINE_LENGTH = 10;
	/**
	 * The gap between neighbouring spheres, also in marker sizes.
	 */
	private static final double DRAG_LINE_NODE_DISTANCE = 0.05;
	private static final double DRAG_LINE_NODE_SIZE_SCALE_FACTOR = 0.024;

	// for the text name of the drag line components:
	private static final ThreadLocal<NumberFormat> decimalFormatter = new ThreadLocal<NumberFormat>() {
		@Override
		protected NumberFormat initialValue() {
			// One formatter per thread, because NumberFormat instances must not be shared across
			// threads. Names always carry exactly two fraction digits in the default locale.
			NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
			numberFormat.setMaximumFractionDigits(2);
			numberFormat.setMinimumFractionDigits(2);
			return numberFormat;
		}
	};

	public SmallSphericalArrowDragLine(PositionMarkerConnector connector, double size, Point3D axis,
			Transform... transforms) {
		// initialise everything in the superclass:
		super(connector, size, axis, transforms);
		initObjects();
	}

	@Override
	public Node getGuide() {
		// the drag line itself is the guide
		return this;
	}

	/**
	 * Returns a named sphere of the drag line at the given distance along the axis.
	 */
	private Shape3D getSphere(double distance, boolean visible) {
		// With size 10 the radius is 0.24, while the spacing between spheres is 0.5.
		NamedSphere sphere = new NamedSphere(size * DRAG_LINE_NODE_SIZE_SCALE_FACTOR);
		if (!visible) {
			sphere.setVisible(false);
		}
		String formattedNameValue = decimalFormatter.get().format(distance);
		sphere.setName(formattedNameValue);

		// the sphere colour:
		Color colour = service.getAxisColour(axis);

		// Axis is compared by reference with the Rotate constants, so any other Point3D, even one
		// equal to them, falls to the last branch and is laid along X.
		if (axis == Rotate.X_AXIS) {
			sphere.setTranslateX(distance);
		} else if (axis == Rotate.Y_AXIS) {
			sphere.setTranslateY(distance);
		} else if (axis == Rotate.Z_AXIS) {
			sphere.setTranslateZ(distance);
		} else {
			sphere.setTranslateX(distance);
		}
		sphere.setMouseTransparent(true);

		// styling:
		Draggable3DPositionMarker draggablePositionMarker = service.getDraggable3DPositionMarker(connector);
		draggablePositionMarker.styleShape(sphere, colour);
		return sphere;
	}

	private void initObjects() {
		// i runs from -50 to just below 50 in steps of 0.05, about 2000 spheres. It counts marker
		// sizes and is multiplied by size for the real offset: size 2 gives offsets from -100 to
		// about 99.9, with those between -20 and 20 visible.
		for (double i = -DRAG_LINE_LENGTH; i < DRAG_LINE_LENGTH; i += DRAG_LINE_NODE_DISTANCE) {
			Shape3D sphere = getSphere(i * size, i >= -VISIBLE_DRAG_LINE_LENGTH && i <= VISIBLE_DRAG_LINE_LENGTH);
			getChildren().addAll(sphere);
		}
	}
}
