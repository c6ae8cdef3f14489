package com.evberen.common.ui.components.positionmarker.handles.rotation;

import com.evberen.common.ui.components.positionmarker.Draggable3DPositionMarker;
import com.evberen.common.ui.components.positionmarker.factories.handles.DraggableRotateHandleFactory;
import com.evberen.common.ui.components.positionmarker.guides.DragGuide;
import com.evberen.common.ui.components.positionmarker.handles.SelectableHandle;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerUIService;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.transform.Transform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for rotate handles; it turns mouse drags into rotation deltas about the axis and hands them
 * to the position marker.
 */
public abstract class DraggableRotateControl extends SelectableHandle implements Rotatable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DraggableRotateControl.class);

    protected Point3D axis;
    protected PositionMarkerUIService service;
    protected PositionMarkerConnector connector;

    protected DraggableRotateHandleFactory handleFactory;

    /*
    The Rotate Transform currently applied to this Control, replaced on each update.
     */
    private Transform rotateMatrix;

    /*
    Rotate Pivot point of the Control in its local coordinates, derived from the origin
    marker of the connected disc.
     */
    private Point3D pivotPoint;

    /*
    The previous Drag Position during Drag Rotation, tracked for calculating drag angle change vs current
    Drag Position.
     */
    private Point3D previousDragPosition;

    public DraggableRotateControl(DraggableRotateHandleFactory handleFactory, PositionMarkerConnector connector, Point3D axis) {
        this.handleFactory = handleFactory;
        this.connector = connector;
        this.axis = axis;

        service = PositionMarkerUIService.getInstance();
    }

    /*
    The Control's Pivot Point is calculated as the global position of the connected Disc's
    Origin Marker in JavaFX Scene coordinates, converted to the Control's local coordinates.
    Note: Called lazily when the Pivot Point is first retrieved.
     */
    private void calculatePivotPoint() {
        Point3D origin = service.getOriginInSceneCoordinates(connector.getOriginMarker()); // Origin of the Disc Group whose Drag Control was clicked
        pivotPoint = sceneToLocal(origin); // Converts the Scene coordinates to the coordinate space of the Drag Control
        LOGGER.trace("Pivot point of control {}: {} (Origin in scene: {})", this, pivotPoint, origin);
    }

    @Override
    public Point3D getPivotPoint() {
        // Computed once and cached; later changes to the origin marker or scene layout are not
        // picked up.
        if (pivotPoint == null) {
            calculatePivotPoint();
        }
        return pivotPoint;
    }

    @Override
    public void setRotateMatrix(Transform rotateMatrix) {
        // Removing the previous matrix keeps exactly one rotate transform in the list; on the
        // first call the field is null and nothing is removed.
        getTransforms().remove(this.rotateMatrix);
        this.rotateMatrix = rotateMatrix;
        getTransforms().add(rotateMatrix);
    }

    public abstract void resetDragStartPosition();

    /*
    Returns the Rotation Axis this Control rotates about.
     */
    public abstract Point3D getTransformedRotationAxis();

    /*
    Gets the node in the given Group whose screen angle around the origin marker is closest
    to that of the given screen point.
    If there is a Tie, the FIRST found in the Group is selected.
     */
    protected Node getNearestNodeByAngle(Point2D queryScreenPoint, Group guide) {
        // Returns null if either screen point is unavailable (for example, the node is not shown)
        // or if no child projects onto the screen.
        Node nearestNode = null;
        double minAngleDiff = Double.MAX_VALUE;
        Point2D centerScreen = connector.getOriginMarker().localToScreen(0, 0, 0);
        if (centerScreen == null || queryScreenPoint == null) {
            return nearestNode;
        }

        // queryAngle
        double dx_query = queryScreenPoint.getX() - centerScreen.getX();
        double dy_query = queryScreenPoint.getY() - centerScreen.getY();
        // atan2 gives an angle in (-π, π] measured in screen space, where y grows downward.
        double queryAngle = Math.atan2(dy_query, dx_query);

        // sphereAngle
        for (Node node : guide.getChildren()) {
            Point3D point3D = service.getCentreInParentCoordinates(node);
            Point2D sphereScreen = node.getParent().localToScreen(point3D);

            // get Angle of Sphere from Center and to Query Position
            if (sphereScreen == null) continue;
            double dx_sphere = sphereScreen.getX() - centerScreen.getX();
            double dy_sphere = sphereScreen.getY() - centerScreen.getY();
            double sphereAngle = Math.atan2(dy_sphere, dx_sphere);

            // angleDiff
            double angleDiff = Math.abs(sphereAngle - queryAngle);
            // Takes the shorter way round the circle. For example, angles of 170° and -170° give a
            // raw difference of 340°, which becomes 20°.
            if (angleDiff > Math.PI) { angleDiff = 2 * Math.PI - angleDiff; } // Adjust for circular range

            // A strict comparison keeps the first node on ties.
            if (angleDiff < minAngleDiff) {
                minAngleDiff = angleDiff;
                nearestNode = node;
            }
        }
        return nearestNode;
    }

    /*
    Gets the 3D position, in the Drag Guide's parent coordinates, of the guide node
    nearest by screen angle to the Mouse Position.
     */
    private Point3D getDragPosition(MouseEvent event) {
        // Null when the guide is not a Group or no nearest node is found; the drag handlers treat
        // null as "no position".
        Point3D nearestPoint3D = null;
        DragGuide disc = connector.getDragGuide(this);

        Node node = disc.getGuide();
        if (node instanceof Group) {
            Group guide = (Group) node;

            Point2D mouseScreen = new Point2D(event.getScreenX(), event.getScreenY());
            Node nearestNode = getNearestNodeByAngle(mouseScreen, guide);
            if (nearestNode != null) {
                Point3D centreInGuideCoordinates = service.getCentreInGuideCoordinates(nearestNode, disc);
                nearestPoint3D = disc.localToParent(centreInGuideCoordinates);
            }
        }

        return nearestPoint3D;
    }

    protected void setMouseEventHandlers(Node shape, DraggableRotateControl container) {
        // Highlight/Select/Drag the Position Marker when hovering/pressing/dragging over the Control Handle
        Draggable3DPositionMarker draggablePositionMarker = service.getDraggable3DPositionMarker(connector);

        // Highlight the disc Marker on Mouse hover, to help the user see which control they're hovering over
        shape.setOnMouseEntered(new EventHandler<>() {
            @Override
            public void handle(MouseEvent event) {
                // Highlight handle when hovering, but NOT while a drag is in progress or the marker is disabled
                if (!draggablePositionMarker.isDragInProgress() && !draggablePositionMarker.isDisable()) {
                    draggablePositionMarker.highlight(container);
                }
                connector.setHighlighted(true);
                event.consume();
            }
        });
        shape.setOnMouseExited(new EventHandler<>() {
            @Override
            public void handle(MouseEvent event) {
                if (!draggablePositionMarker.isDragInProgress() && !draggablePositionMarker.isDisable()) {
                    draggablePositionMarker.unhighlight(container);
                }
                connector.setHighlighted(false);
                event.consume();
            }
        });

        // Start the drag on primary Mouse Press, finish it on primary Mouse Release
        shape.setOnMousePressed(new EventHandler<>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getButton() == MouseButton.PRIMARY) {
                    LOGGER.trace("Initiating drag with {}", event);
                    // The drag flag is set before select, so hover handlers stop changing the
                    // highlight for the rest of the drag.
                    draggablePositionMarker.setDragInProgress(true);
                    draggablePositionMarker.select(container);

                    Point3D dragStartPosition = getDragPosition(event);
                    draggablePositionMarker.setDragStartPosition(dragStartPosition);
                    // Stored so the first drag event measures its angle from the press position.
                    previousDragPosition = dragStartPosition;
                    LOGGER.trace("Drag start position: {}, axis: {}", dragStartPosition, axis);
                    event.consume();
                }
            }
        });
        shape.setOnMouseReleased(new EventHandler<>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getButton() == MouseButton.PRIMARY) {
                    LOGGER.trace("Finishing drag with {}", event);
                    draggablePositionMarker.deselect(container);
                    // Clearing previousDragPosition keeps a later drag from using a stale
                    // position.
                    draggablePositionMarker.setDragInProgress(false);
                    previousDragPosition = null;

                    // Let the connector sync the drag disc once the drag has finished
                    connector.syncDiscAfterDrag();
                    event.consume();
                }
            }
        });

        /*
        While a drag is in progress, rotate the marker by the angle between the
        previous and the current drag position.
         */
        shape.setOnMouseDragged(new javafx.event.EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                 if (draggablePositionMarker.isDragInProgress()) {
                    Point3D currentDragPosition = getDragPosition(event);
                    // A null start position, from a press that missed the guide, makes every drag
                    // event a no-op until the next press.
                    if (previousDragPosition != null && currentDragPosition != null) {
                        // Rotate the object based on the difference between current and previous drag positions
                        final double delta = service.getAngle(previousDragPosition, currentDragPosition, axis);
                        previousDragPosition = currentDragPosition;
                        draggablePositionMarker.rotate(delta, axis);
                    }
                    event.consume();
                }
            }
        });
    }

    @Override
    public String toString() {
        return "DraggableRotateControl [name=" + connector.getName() + ", axis="
        + axis + "]";
    }

}
