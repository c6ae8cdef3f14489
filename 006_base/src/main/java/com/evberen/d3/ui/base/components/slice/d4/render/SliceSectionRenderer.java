/*
 * Draws the model's slice section as one Line per segment, mapping each endpoint's x and z to
 * screen x and y. When there are no segments it returns with an empty group and no scale listener
 * installed.
 */
package com.evberen.d3.ui.base.components.slice.d4.render;

import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.LineSegment2D;

import java.util.List;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.shape.Line;

/**
 * Renders the D⁴ slice section as a set of line segments.
 *
 */
public class SliceSectionRenderer extends AbstractSliceRenderer {

    private static final double STROKE_WIDTH_PX = 1.0;

    @Override
    public void render(D4SliceModel model, ReadOnlyDoubleProperty scaleFactor) {
        clear();

        List<LineSegment2D> segments = model.getSliceSection();
        if ( segments == null || segments.isEmpty() ) {
            return;
        }

        for ( LineSegment2D seg : segments ) {
            Line line = new Line(seg.getStart().getX(), seg.getStart().getZ(),
                                 seg.getEnd().getX(), seg.getEnd().getZ());
            line.setStroke(SliceColours.SLICE_SECTION);
            group.getChildren().add(line);
        }

        installScaleListener(scaleFactor);
    }

    @Override
    protected void applyScale(double sf) {
        // Lines get their width only here. The cast holds because render clears the group and then
        // adds only Line nodes to it.
        double w = scaledWidth(STROKE_WIDTH_PX, sf);
        group.getChildren().forEach(n -> ((Line) n).setStrokeWidth(w));
    }
}
