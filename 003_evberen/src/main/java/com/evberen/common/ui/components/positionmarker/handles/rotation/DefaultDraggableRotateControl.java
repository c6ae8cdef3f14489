/*
 * Builds a rotate control placed at the marker's origin, carrying the given transforms and one
 * handle made by the factory, with the inherited mouse handlers attached to that handle. It
 * returns its axis unchanged, and during a drag it can move the drag start to the guide node
 * nearest by screen angle to the handle, then select itself on the marker again.
 */
package com.evberen.common.ui.components.positionmarker.handles.rotation;

import com.evberen.common.ui.components.positionmarker.Draggable3DPositionMarker;
import com.evberen.common.ui.components.positionmarker.factories.handles.DraggableRotateHandleFactory;
import com.evberen.common.ui.components.positionmarker.guides.DragGuide;
import com.evberen.common.ui.components.positionmarker.handles.VisualState;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.transform.Transform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDraggableRotateControl extends DraggableRotateControl {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultDraggableRotateControl.class);

    private Parent draggingHandle;

    public DefaultDraggableRotateControl(DraggableRotateHandleFactory handleFactory, PositionMarkerConnector connector, double size, Point3D axis, Transform... transforms) {
        super(handleFactory, connector, axis);
        // Runs after the super constructor because it needs the service and connector set there.
        initObjects(size, transforms);
    }

    @Override
    public Point3D getTransformedRotationAxis() {
        return axis;
    }

    @Override
    public void resetDragStartPosition() {
        Draggable3DPositionMarker draggablePositionMarker = service.getDraggable3DPositionMarker(connector);
        if (draggablePositionMarker.isDragInProgress()) {
            // Screen position of the handle's local origin; it is null when the handle has no
            // screen, and then no nearest node is found.
            Point2D handleScreen = draggingHandle.localToScreen(0, 0, 0);
            DragGuide disc = connector.getDragGuide(this);

            Node node = disc.getGuide();
            if (node instanceof Group) {
                Group guide = (Group) node;

                // Null when no guide child has a screen position, so the drag start position stays
                // as it was, though the control is still selected below.
                Node nearestNode = getNearestNodeByAngle(handleScreen, guide);
                if (nearestNode != null) {
                    Point3D centreInGuideCoordinates = service.getCentreInGuideCoordinates(nearestNode, disc);
                    // Uses the same guide-parent coordinates as the positions set on mouse press,
                    // so later angle deltas compare like points.
                    Point3D nearestPoint3D = disc.localToParent(centreInGuideCoordinates);
                    LOGGER.trace("Setting Drag Start Position to nearestPoint3D={}", nearestPoint3D);
                    draggablePositionMarker.setDragStartPosition(nearestPoint3D);
                }
            }

            draggablePositionMarker.select(this);
        }
    }

    @Override
    public void setVisualState(VisualState visualState) {
        handleFactory.setVisualState(draggingHandle, visualState);
    }

    @Override
    public void select() {
        setVisualState(VisualState.SELECTED);
    }

    private void initObjects(double size, Transform... transforms) {
        Draggable3DPositionMarker draggablePositionMarker = service.getDraggable3DPositionMarker(connector);
        setTranslateX(draggablePositionMarker.getOrigin().getX());
        setTranslateY(draggablePositionMarker.getOrigin().getY());
        setTranslateZ(draggablePositionMarker.getOrigin().getZ());

        getTransforms().addAll(transforms);

        draggingHandle = handleFactory.getHandle();

        // The handle, not the whole control, receives the mouse events, with this control passed
        // as the one to highlight and select.
        setMouseEventHandlers(draggingHandle, this);

        setDepthTest(DepthTest.INHERIT);
        getChildren().add(draggingHandle);
    }

}
