package com.evberen.common.ui.components.positionmarker.handles.arrows;

import com.evberen.common.ui.components.positionmarker.Draggable3DPositionMarker;
import com.evberen.common.ui.components.positionmarker.PositionMarker;
import com.evberen.common.ui.components.positionmarker.handles.VisualState;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An arrow handle used for moving its position marker along an axis
 * using mouse drag.
 *
 */
public class DefaultDraggableArrow extends DraggableArrow {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultDraggableArrow.class);

    /**
     * Constructs a draggable arrow along the specified axis.
     *
     * @param connector
     *            The associated Connector object.
     * @param axis
     *            The axis along which to move the position marker.
     */
    public DefaultDraggableArrow(PositionMarkerConnector connector, Point3D axis) {
        super(connector, axis);
        initObjects();
    }

    @Override
    public void resetDragStartPosition() {
        Draggable3DPositionMarker draggablePositionMarker = service.getDraggable3DPositionMarker(connector);
        // Leaves the start position alone while a drag is running, since the drag handler needs it
        // to compute each move.
        if(!draggablePositionMarker.isDragInProgress()) {
            draggablePositionMarker.setDragStartPosition(null);
        }
    }

    @Override
    public void setVisualState(VisualState visualState) {
        // Styles every Shape3D below this group, however deeply it is nested.
        stylingHelper.setVisualState(this, visualState);
    }

    @Override
    public void select() {
        setVisualState(VisualState.SELECTED);
    }

    /**
     * Sets up event handling and depth testing for this draggable control.
     */
    private void initObjects() {
        // Handle mouse events
        setMouseEventHandlers(this);

        // handle events
        setMouseTransparent(false);

        setDepthTest(DepthTest.INHERIT);
    }

    /**
     * Returns the guide node closest to the pick point of the event, for use as a 3D point on the
     * drag axis.
     */
    private Node getNearestNode(MouseEvent event, Group line) {
        // Use a projection of the mouse coordinates at the place where
        // it finally rests.
        Point2D currentDragPosition = service.getPickPointAsPoint2D(event);

        // The nearest shape along the guide axis to the first calculated 2D point
        Node nearestNode = service.getNearestNode(currentDragPosition, line);
        LOGGER.trace("currentDragPosition={}, nearestNode={}", currentDragPosition, nearestNode);
        return nearestNode;
    }

    private void setDragStartPosition(MouseEvent event) {
        Draggable3DPositionMarker draggablePositionMarker = service.getDraggable3DPositionMarker(connector);
        // Remember the most recent drag start position in scene coordinates.
        Group line = connector.getDragGuide(this);

        // The nearest shape along the guide axis to the first calculated 2D point
        Node nearestNode = getNearestNode(event, line);

        /*
         * Now we know the node, we can use it to figure out a 3D point position. We use the node center. We
         * need the center in scene coordinates.
         */
        Point3D nearestPoint3D = service.getCentreInSceneCoordinates(nearestNode);
        draggablePositionMarker.setDragStartPosition(nearestPoint3D);
    }

    /**
     * Sets up the mouse event handlers which highlight, select and drag the arrow.
     *
     * @param arrow The draggable arrow.
     */
    private void setMouseEventHandlers(DefaultDraggableArrow arrow) {
        Draggable3DPositionMarker draggablePositionMarker = service.getDraggable3DPositionMarker(connector);
        // A one-element array so the anonymous handlers can share and reassign the origin captured
        // at press; it is null whenever no drag is under way.
        Point3D[] originAtPress = {null};
        arrow.setOnMouseEntered(new EventHandler<MouseEvent>() {

            /**
             * Highlights the arrow and marks the connector as highlighted.
             */
            @Override
            public void handle(MouseEvent event) {
                // Only highlight if no drag is in progress and the
                // marker is not disabled.
                if (!draggablePositionMarker.isDragInProgress() && !draggablePositionMarker.isDisable()) {
                    draggablePositionMarker.highlight(arrow);
                }
                // The connector is marked as highlighted even during a drag or when disabled; only
                // the arrow's highlight styling is skipped then.
                connector.setHighlighted(true);
                event.consume();
            }

        });
        arrow.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Mirrors the enter handler, so a drag in progress keeps the arrow's selected look
                // when the pointer leaves it.
                if (!draggablePositionMarker.isDragInProgress() && !draggablePositionMarker.isDisable()) {
                    draggablePositionMarker.unhighlight(arrow);
                }
                connector.setHighlighted(false);
                event.consume();
            }
        });
        arrow.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Only the primary button starts a drag; other buttons leave the event unconsumed.
                if (event.getButton() == MouseButton.PRIMARY) {
                    LOGGER.trace("Initiating drag with {}", event);
                    draggablePositionMarker.setDragInProgress(true);
                    draggablePositionMarker.select(arrow);
                    // Called after setDragInProgress(true), so resetDragStartPosition leaves the
                    // new start position in place from now until release.
                    setDragStartPosition(event);
                    PositionMarker pm = connector.getPositionMarker();
                    // Store the marker origin at press time; later drag events measure the start
                    // point relative to this origin and not to the current one.
                    originAtPress[0] = new Point3D(pm.getTranslateX(), pm.getTranslateY(), pm.getTranslateZ());
                    event.consume();
                }
            }
        });
        arrow.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getButton() == MouseButton.PRIMARY) {
                    LOGGER.trace("Finishing drag with {}", event);
                    draggablePositionMarker.deselect(arrow);
                    // Clearing the drag flag before the start position leaves no moment where a
                    // drag is in progress with no start point.
                    draggablePositionMarker.setDragInProgress(false);
                    draggablePositionMarker.setDragStartPosition(null);
                    originAtPress[0] = null;
                    event.consume();
                }
            }
        });
        arrow.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Drag events are ignored, and not consumed, until a primary press has set the
                // drag flag.
                if (draggablePositionMarker.isDragInProgress()) {
                    /*
                     * The new position is the current origin moved by how far
                     * the nearest guide point has travelled since the drag
                     * started, both measured relative to the marker origin at
                     * that time.
                     */
                    Point3D dragStartPosition = draggablePositionMarker.getDragStartPosition();

                    // A drag can arrive without a start position, for example after
                    // resetDragStartPosition; this event only records the start point and origin,
                    // and movement begins with the next drag event.
                    if (dragStartPosition == null) {
                        setDragStartPosition(event);

                        PositionMarker pm = connector.getPositionMarker();
                        originAtPress[0] = new Point3D(pm.getTranslateX(), pm.getTranslateY(), pm.getTranslateZ());
                    } else {
                        Group line = connector.getDragGuide(arrow);
                        Node nearestNode = getNearestNode(event, line);
                        Point3D nearestPoint3D = service.getCentreInSceneCoordinates(nearestNode);

                        // No translation is made when the nearest guide node gives no centre.
                        if (nearestPoint3D != null) {
                            // The origin at press may not be known yet.
                            if (originAtPress[0] != null) {
                                PositionMarker pm = connector.getPositionMarker();
                                Point3D origin = new Point3D(pm.getTranslateX(), pm.getTranslateY(), pm.getTranslateZ());
                                Point3D nearestLocal = nearestPoint3D.subtract(origin);
                                Point3D dragStartLocal = dragStartPosition.subtract(originAtPress[0]);
                                Point3D localDelta = nearestLocal.subtract(dragStartLocal);
                                // Moves by the guide point's travel, each side taken relative to
                                // the marker origin of its own time. Example: origin at press
                                // (0,0,0) with start point (5,0,0), current origin (2,0,0) with
                                // nearest point (9,0,0), gives local delta (7,0,0)-(5,0,0)=(2,0,0)
                                // and an end position of (4,0,0).
                                Point3D dragEndPosition = origin.add(localDelta);
                                draggablePositionMarker.translate(dragEndPosition);
                            }
                        }
                    }
                    event.consume();
                }
            }
        });
    }
}
