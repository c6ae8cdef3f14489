/*
 * Bounding-box layer whose render only clears its group, so render adds no nodes. applyScale would
 * set a scaled 1 px stroke on Rectangle children.
 */
package com.evberen.d3.ui.base.components.slice.d4.render;

import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.shape.Rectangle;

public class BoundingBoxRenderer extends AbstractSliceRenderer {

	private static final boolean ENABLED = false;
	private static final double STROKE_WIDTH_PX = 1.0;
	private static final double DASH_LENGTH = 0.5;

	@Override
	public void render(D4SliceModel model, ReadOnlyDoubleProperty scaleFactor) {
		clear();
	}

	@Override
	protected void applyScale(double sf) {
		double w = scaledWidth(STROKE_WIDTH_PX, sf);
		group.getChildren().forEach(n -> ((Rectangle) n).setStrokeWidth(w));
	}

}
