/*
 * Builds the 3D grab handle for rotating a position marker about one axis, and restyles such a
 * handle by visual state. The handle is a black sphere at the marker origin inside a disc in the
 * axis colour, and the disc lies across that axis. The constructor resolves the shared UI service,
 * a styling helper for the axis and the connector's draggable marker. getHandle reads that
 * marker's origin and uses its shape styling, and setVisualState expects the group getHandle
 * returns, whose direct children are the two shapes.
 */
package com.evberen.common.ui.components.positionmarker.factories.handles;

import com.evberen.common.ui.components.positionmarker.Draggable3DPositionMarker;
import com.evberen.common.ui.components.positionmarker.handles.StylingHelper;
import com.evberen.common.ui.components.positionmarker.handles.VisualState;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerUIService;

import javafx.geometry.Point3D;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.Sphere;
import javafx.scene.transform.Rotate;

public class CylinderBasedDraggableRotateHandleFactory implements DraggableRotateHandleFactory {
	// handle size / radius:
	private double size;
	// rotation axis / direction:
	private Point3D axis;

	private PositionMarkerUIService service;
	private StylingHelper stylingHelper;
	// the underlying draggable 3D controller to which this handle belongs:
	private Draggable3DPositionMarker draggablePositionMarker;

	public CylinderBasedDraggableRotateHandleFactory(PositionMarkerConnector connector, double size, Point3D axis) {
		this.size = size;
		this.axis = axis;
		service = PositionMarkerUIService.getInstance();
		stylingHelper = new StylingHelper(connector, axis);
		// Looked up once here, so every handle this factory builds uses the same marker's origin
		// and styling.
		draggablePositionMarker = service.getDraggable3DPositionMarker(connector);
	}

	@Override
	public Parent getHandle() {

		// Sizes scale with size: with size 10 the sphere radius is 2, the disc radius 5 and the
		// disc thickness 2.
		double radius = size * 0.2;
		// the cylinder thickness is set relative to the handle size so that it can be picked in 3D.
		double height = size * 0.2;

		Shape3D innerSphere = new Sphere(radius);
		// The origin is copied as plain numbers, so a handle built now keeps this position even if
		// the marker origin later changes.
		innerSphere.setTranslateX(draggablePositionMarker.getOrigin().getX());
		innerSphere.setTranslateY(draggablePositionMarker.getOrigin().getY());
		innerSphere.setTranslateZ(draggablePositionMarker.getOrigin().getZ());
		draggablePositionMarker.styleShape(innerSphere, Color.BLACK);
		// The sphere sits inside the disc, so making it ignore the mouse lets picks on the centre
		// reach the disc.
		innerSphere.setMouseTransparent(true);

		radius = size * 0.5;

		Shape3D outerDisc = new Cylinder(radius, height);

		outerDisc.setTranslateX(draggablePositionMarker.getOrigin().getX());
		outerDisc.setTranslateY(draggablePositionMarker.getOrigin().getY());
		outerDisc.setTranslateZ(draggablePositionMarker.getOrigin().getZ());

		draggablePositionMarker.styleShape(outerDisc, service.getAxisColour(axis));
		// The disc is the only pickable part of the handle, so drags start from it.
		outerDisc.setMouseTransparent(false);

		Group draggingDisc = new Group();
		draggingDisc.setDepthTest(DepthTest.INHERIT);
		draggingDisc.getChildren().addAll(outerDisc, innerSphere);

		// the cylinder is aligned with the Y axis by default; for the Z axis it is turned about the X axis
		// and for the X axis about the Z axis, in both cases around the marker origin.
		if (axis == Rotate.Z_AXIS) {
			Rotate rotate = new Rotate(90.0, draggablePositionMarker.getOrigin().getX(),
					draggablePositionMarker.getOrigin().getY(), draggablePositionMarker.getOrigin().getZ(),
					Rotate.X_AXIS);
			draggingDisc.getTransforms().add(rotate);
		} else if (axis == Rotate.X_AXIS) {
			Rotate rotate = new Rotate(90.0, draggablePositionMarker.getOrigin().getX(),
					draggablePositionMarker.getOrigin().getY(), draggablePositionMarker.getOrigin().getZ(),
					Rotate.Z_AXIS);
			draggingDisc.getTransforms().add(rotate);
		}
		return draggingDisc;
	}

	@Override
	public void setVisualState(Parent handle, VisualState visualState) {
		// Only direct children are visited, which matches the flat group built by getHandle.
		for (Node node : handle.getChildrenUnmodifiable()) {
			if (node instanceof Shape3D) {
				Shape3D shape3D = (Shape3D) node;
				// The centre sphere keeps its own colour rule: the axis colour when selected,
				// black when inactive or highlighted, and no colour argument when disabled; any
				// other state leaves it unchanged.
				if (node instanceof Sphere) {
					switch (visualState) {
					case SELECTED:
						Color colour = service.getAxisColour(axis);
						stylingHelper.setVisualState(shape3D, visualState, colour);
						break;
					case DISABLED:
						stylingHelper.setVisualState(shape3D, visualState);
						break;
					case INACTIVE:
					case HIGHLIGHTED:
						stylingHelper.setVisualState(shape3D, visualState, Color.BLACK);
						break;
					default:
						break;
					}
				} else {
					// The disc and any other non-sphere shape get the helper's default styling for
					// the state.
					stylingHelper.setVisualState(shape3D, visualState);
				}
			}
		}
	}
}
