package com.evberen.common.javafx.components.fxviewer.handler;

/**
 * Types of {@link ViewerEvent}s the {@link com.evberen.common.javafx.components.fxviewer.FXViewer}
 * passes to its registered {@link AbstractViewerHandler}s.
 */
public enum EventType {

	/** Single click of the primary button (not after a drag). */
	PRIMARY_BUTTON_CLICKED,
	/** Second click of a double click of the primary button. */
	PRIMARY_BUTTON_DOUBLE_CLICKED,
	/** Click of the secondary button (not after a drag). */
	SECONDARY_BUTTON_CLICKED,
	/** The mouse entered a node of the 3D content. */
	MOUSE_ENTERED,
	/** The mouse left a node of the 3D content. */
	MOUSE_EXITED,
	/** The mouse moved over the 3D content without a button pressed. */
	MOUSE_MOVED
}
