package com.evberen.common.ui.components.positionmarker.handles;

/**
 * Used by elements to indicate visual status.
 */
public enum VisualState {
    /**
     * Used to indicate that an object which normally responds to events is ignoring them.
     */
    DISABLED,

    /**
     * Used to indicate that an object has not received any specific instructions to alter
     * its default visual state.
     */
    INACTIVE,

    /**
     * Used to indicate that an object has received an event, normally a mouse over, which it
     * recognises as a potential action it may respond to.
     */
    HIGHLIGHTED,

    /**
     * Used to indicate that an object has committed to a specific action (by receiving
     * a mouse down event.)
     */
    SELECTED
}
