package com.evberen.d3.ui.base.components.slice.d4.render;

import com.evberen.d3.model.project.venue.slice.d4.D4ReceiverPoint;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;

import java.util.List;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.shape.Circle;

/**
 * Renders pre-calculated D⁴ receiver points as small filled dots.
 * <p>
 * Each dot's colour reflects the coverage type of the receiver point.
 * </p>
 *
 */
public class ReceiverPointsRenderer extends AbstractSliceRenderer {

    private static final double RADIUS_PX = 3.0;

    @Override
    public void render(D4SliceModel model, ReadOnlyDoubleProperty scaleFactor) {
        clear();

        // A null or empty list leaves the group empty, and no scale listener is installed.
        List<D4ReceiverPoint> points = model.getReceiverPoints();
        if ( points == null || points.isEmpty() ) {
            return;
        }

        for ( D4ReceiverPoint rp : points ) {
            // The centre is set in model coordinates, so each dot needs no translate. Only its
            // radius depends on zoom.
            Circle circle = new Circle(rp.getX(), rp.getZ(), 1.0); // initial radius; set in applyScale.
            circle.setFill(SliceColours.forCoverage(rp.getCoverageType()));
            circle.setStroke(null);
            group.getChildren().add(circle);
        }

        installScaleListener(scaleFactor);
    }

    @Override
    protected void applyScale(double sf) {
        double r = scaledWidth(RADIUS_PX, sf);
        // The cast holds only while render adds Circles alone to the group.
        group.getChildren().forEach(n -> ((Circle) n).setRadius(r));
    }
}
