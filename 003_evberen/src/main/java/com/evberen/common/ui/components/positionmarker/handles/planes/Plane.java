/*
 * A flat box handle for a position marker that reacts to the mouse by driving the marker's
 * highlight, select and drag state. The constructor sizes, places and rotates a Box, then attaches
 * its handlers and adds it as a child. The handlers look up the Draggable3DPositionMarker for the
 * connector through the UI service, so the service must be set before they are attached.
 */
package com.evberen.common.ui.components.positionmarker.handles.planes;

import com.evberen.common.ui.components.positionmarker.Draggable3DPositionMarker;
import com.evberen.common.ui.components.positionmarker.handles.SelectableHandle;
import com.evberen.common.ui.components.positionmarker.handles.VisualState;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerUIService;

import javafx.event.EventHandler;
import javafx.geometry.Point3D;
import javafx.scene.DepthTest;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Box;
import javafx.scene.shape.Shape3D;

public class Plane extends SelectableHandle {

	private PositionMarkerUIService service;
	private PositionMarkerConnector connector;
	private Point3D axis;

	/**
	 * A Box that is square in x and y and one fifth as thick in z, before any rotation.
	 */
	private Shape3D box;

	public Plane(PositionMarkerConnector connector, double size, double translateXFactor, double translateYFactor,
			double translateZFactor, Point3D rotateAxis, Double rotateAngle) {
		this.connector = connector;

		initObjects(size, translateXFactor, translateYFactor, translateZFactor, rotateAxis, rotateAngle);
	}

	@Override
	public String toString() {
		// axis holds the rotation axis, which may be null when none was given.
		return "Plane [name=" + connector.getName() + ", axis=" + axis + "]";
	}

	/**
	 * Intentionally does nothing, so visual changes arrive only through the marker's highlight and
	 * select calls.
	 */
	@Override
	public void setVisualState(VisualState visualState) {
	}

	@Override
	public void select() {
	}

	protected void initObjects(double size, double translateXFactor, double translateYFactor, double translateZFactor,
			Point3D rotateAxis, Double rotateAngle) {
		// Must come before setMouseEventHandlers, which uses service to find the draggable marker.
		this.service = PositionMarkerUIService.getInstance();

		box = new Box(size, size, size * 0.2);
		// Each factor counts in units of size, and the extra half size moves x and y by half a
		// side while z gets no such shift. With size 10, x factor 0.5 and y factor -1.1, the box
		// centre is at x 10 and y -6.
		box.setTranslateX(translateXFactor * size + size * 0.5);
		box.setTranslateY(translateYFactor * size + size * 0.5);
		box.setTranslateZ(translateZFactor * size);
		// Null axis or angle leaves the Box's default rotation in place.
		if (rotateAxis != null) {
			box.setRotationAxis(rotateAxis);
		}

		if (rotateAngle != null) {
			box.setRotate(rotateAngle);
		}

		setMouseEventHandlers(this);

		this.axis = rotateAxis;

		setDepthTest(DepthTest.INHERIT);

		getChildren().addAll(box);
	}

	private void setMouseEventHandlers(SelectableHandle handle) {
		Draggable3DPositionMarker draggablePositionMarker = service.getDraggable3DPositionMarker(connector);

		// While a drag is in progress, moving onto this handle selects it. Otherwise it only
		// highlights, and only when the marker is not disabled.
		handle.setOnMouseEntered(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (draggablePositionMarker.isDragInProgress()) {
					draggablePositionMarker.select(handle);
				} else {
					if (!draggablePositionMarker.isDisable()) {
						draggablePositionMarker.highlight(handle);
					}
				}

				// Consumed, so enclosing nodes do not also react to the hover.
				event.consume();
			}
		});

		handle.setOnMouseExited(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Skipped during a drag, so a selected handle is not unhighlighted when the
				// pointer leaves it mid-drag.
				if (!draggablePositionMarker.isDragInProgress()) {
					if (!draggablePositionMarker.isDisable()) {
						draggablePositionMarker.unhighlight(handle);
					}
				}

				event.consume();
			}
		});

		handle.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Only the primary button starts a drag. Other buttons are left unconsumed and
				// keep propagating.
				if (event.getButton() == MouseButton.PRIMARY) {
					draggablePositionMarker.setDragInProgress(true);
					draggablePositionMarker.select(handle);

					event.consume();
				}
			}
		});

		handle.setOnMouseReleased(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (event.getButton() == MouseButton.PRIMARY) {
					// Deselects before clearing the drag flag, the reverse of the order used on
					// press.
					draggablePositionMarker.deselect(handle);
					draggablePositionMarker.setDragInProgress(false);
					event.consume();
				}
			}
		});

		handle.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Drag events are consumed only while the marker is dragging. Otherwise they
				// propagate to parent handlers.
				if (draggablePositionMarker.isDragInProgress()) {
					event.consume();
				}
			}
		});
	}
}
