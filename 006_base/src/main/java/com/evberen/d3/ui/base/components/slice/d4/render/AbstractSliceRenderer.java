/*
 * Base for slice layer renderers: each owns one Group of nodes and, after building them,
 * subscribes to a scale-factor property so that stroke widths stay fixed in screen pixels as the
 * view zooms. clear() detaches that subscription and empties the group, so subclasses call it
 * first in render and install a fresh listener last.
 */
package com.evberen.d3.ui.base.components.slice.d4.render;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Group;

public abstract class AbstractSliceRenderer implements SliceRenderer {

	protected final Group group = new Group();

	protected ChangeListener<Number> scaleListener;
	protected ReadOnlyDoubleProperty currentScaleFactor;

	@Override
	public Group getGroup() {
		return group;
	}

	@Override
	public void clear() {
		if (currentScaleFactor != null && scaleListener != null)
			currentScaleFactor.removeListener(scaleListener);
		scaleListener = null;
		currentScaleFactor = null;
		group.getChildren().clear();
	}

	@Override
	public void dispose() {
		clear();
	}

	/**
	 * Applies the current scale at once, because the listener only fires on later changes.
	 */
	protected void installScaleListener(ReadOnlyDoubleProperty scaleFactor) {
		currentScaleFactor = scaleFactor;
		applyScale(scaleFactor.get());
		scaleListener = (obs, oldVal, newVal) -> applyScale(newVal.doubleValue());
		scaleFactor.addListener(scaleListener);
	}

	protected void applyScale(double scaleFactor) {
	}

	protected static double scaledWidth(double px, double scaleFactor) {
		// Dividing by the scale keeps the on-screen width at px; for example, 1 px at scale 4
		// gives 0.25 model units. A zero or negative scale returns px unchanged.
		return scaleFactor > 0 ? px / scaleFactor : px;
	}

}
