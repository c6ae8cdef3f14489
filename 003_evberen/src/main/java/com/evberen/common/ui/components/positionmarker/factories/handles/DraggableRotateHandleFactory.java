/*
 * Builds a rotate handle node and later restyles that same node for a given visual state.
 */
package com.evberen.common.ui.components.positionmarker.factories.handles;

import com.evberen.common.ui.components.positionmarker.handles.VisualState;

import javafx.scene.Parent;

public interface DraggableRotateHandleFactory {
	Parent getHandle();

	void setVisualState(Parent handle, VisualState visualState);
}
