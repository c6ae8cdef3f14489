package com.evberen.common.javafx.components.fxviewer.handler;

import com.evberen.common.javafx.components.fxviewer.FXViewer;

import javafx.scene.input.MouseEvent;

/**
 * An event of the {@link FXViewer} passed to its handlers: the type, the picked target (the node of
 * the 3D content under the mouse, or the viewer's sub scene when nothing is picked), the mouse event
 * it comes from and the viewer.
 */
public class ViewerEvent {

	private final EventType type;
	/**
	 * Typed as Object, since it is either a picked node or the sub scene; handlers check its class
	 * before casting.
	 */
	private final Object target;
	private final MouseEvent mouseEvent;
	private final FXViewer viewer;

	public ViewerEvent(EventType type, Object target, MouseEvent mouseEvent, FXViewer viewer) {
		this.type = type;
		this.target = target;
		this.mouseEvent = mouseEvent;
		this.viewer = viewer;
	}

	public EventType getType() {
		return type;
	}

	public Object getTarget() {
		return target;
	}

	public MouseEvent getMouseEvent() {
		return mouseEvent;
	}

	public FXViewer getViewer() {
		return viewer;
	}

	@Override
	public String toString() {
		// Only the type and target are printed; the mouse event and viewer are left out.
		return "ViewerEvent [type=" + type + ", target=" + target + "]";
	}
}
