/*
 * Draws each aiming line of the model as a dashed line in the slice plane, with X as horizontal
 * and Z as vertical. The inherited scale listener keeps the stroke width at half a screen pixel.
 */
package com.evberen.d3.ui.base.components.slice.d4.render;

import com.evberen.d3.model.project.venue.slice.d4.AimingLine;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;

import java.util.List;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.shape.Line;

public class AimingLinesRenderer extends AbstractSliceRenderer {

	private static final double STROKE_WIDTH_PX = 0.5;
	private static final double DASH_LENGTH = 0.5;

	@Override
	public void render(D4SliceModel model, ReadOnlyDoubleProperty scaleFactor) {
		clear();
		List<AimingLine> aimingLines = model.getAimingLines();
		// With no lines it returns before installing a listener, so no scale listener is attached
		// to an empty group.
		if (aimingLines == null || aimingLines.isEmpty())
			return;
		for (AimingLine al : aimingLines) {
			Line line = new Line(
					al.getStart().getX(), al.getStart().getZ(),
					al.getEnd().getX(), al.getEnd().getZ());
			line.setStroke(SliceColours.AIMING_LINE);
			line.getStrokeDashArray().addAll(DASH_LENGTH, DASH_LENGTH);
			group.getChildren().add(line);
		}
		installScaleListener(scaleFactor);
	}

	@Override
	protected void applyScale(double sf) {
		double w = scaledWidth(STROKE_WIDTH_PX, sf);
		// Casting every child to Line holds because render adds only Line nodes to this group.
		group.getChildren().forEach(n -> ((Line) n).setStrokeWidth(w));
	}

}
