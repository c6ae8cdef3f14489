package com.evberen.common.ui.components.positionmarker.handles;

import javafx.scene.Group;

/**
 * Base type for handles whose look is driven by VisualState.
 */
public abstract class SelectableHandle extends Group {

    /**
     * Implementations set the style for the given state.
     */
    public abstract void setVisualState(VisualState visualState);

    /**
     * A convenience method which simply sets the visual state to selected.
     */
    public abstract void select();
}
