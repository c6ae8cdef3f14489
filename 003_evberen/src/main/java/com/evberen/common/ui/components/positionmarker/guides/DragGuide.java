package com.evberen.common.ui.components.positionmarker.guides;

import com.evberen.common.ui.components.positionmarker.handles.VisualState;

import javafx.scene.Group;
import javafx.scene.Node;

/**
 * A group shown during dragging that exposes the node used as its guide.
 */
public abstract class DragGuide extends Group {

	public abstract Node getGuide(); // could be yaw, roll or pitch rotation line for instance.

	public abstract void setVisualState(VisualState visualState);

	public abstract void select();
}
