package com.evberen.common.javafx.components.tristate;

/**
 * State of a toggle standing for several items: on for none, all, or some of them.
 */
public enum ButtonState {
	NONE,
	ALL,
	/**
	 * Some items are on and some are off.
	 */
	INDETERMINATE
}
