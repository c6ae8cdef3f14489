/*
 * Measures, for each mouse event, how far the pointer is from every edge of the D2SlicePane, in
 * pane pixels. Both end points of each edge are converted with the pane's convertCoordToDisplay,
 * and GeometryMath.findClosestPoint gives the nearest point on that segment. The nearest edge and
 * its distance are passed to handleClosestObject, an empty hook that subclasses override.
 */
package com.evberen.d3.ui.base.components.d2.d2slicepane;

import com.evberen.common.javafx.utils.GeometryMath;
import com.evberen.d3.ui.base.components.d2.d2slicepane.view.SliceEdge;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

/**
 * Helper class which finds the closest slice edge
 */
public class MouseDistanceListener implements EventHandler<MouseEvent> {

    private D2SlicePane slicePane;

    public MouseDistanceListener(D2SlicePane parent) {
        slicePane = parent;
    }

    @Override
    public void handle(MouseEvent event) {
        double x = event.getX();
        double y = event.getY();
        Point2D mousePosition = new Point2D(x, y);

        SliceEdge closestEdge = null;
        // With no edges, the hook receives a null edge and Double.MAX_VALUE.
        double minDistance = Double.MAX_VALUE;

        for (SliceEdge edge : slicePane.getSliceEdges()) {
            Point2D startPoint = slicePane.convertCoordToDisplay(edge.getStartVertex().getPoint());
            Point2D endPoint = slicePane.convertCoordToDisplay(edge.getEndVertex().getPoint());

            Point2D closestPoint =
                    GeometryMath.findClosestPoint(startPoint, endPoint, mousePosition);
            double distance = closestPoint.distance(mousePosition);
            // A strict comparison keeps the earlier edge when two edges are equally close.
            if (distance < minDistance) {
                closestEdge = edge;
                minDistance = distance;
            }
        }

        handleClosestObject(closestEdge, minDistance);
    }

    /**
     * Empty by default; subclasses decide what to do with the nearest edge, such as applying a
     * distance threshold.
     */
    protected void handleClosestObject(SliceEdge sliceEdge, double distance) {

    }
}
