/*
 * A JavaFX event that signals a render mode change. It carries no data beyond its type, source and
 * target.
 */
package com.evberen.d3.ui.base.model.events;

import java.util.UUID;

import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.event.EventType;

public class RenderModeEvent extends Event {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The random UUID suffix keeps this type's name distinct from any other subtype registered
	 * under Event.ANY.
	 */
	public static final EventType<RenderModeEvent> RENDER_MODE_CHANGED = new EventType<>(Event.ANY, "RENDER_MODE_CHANGED"+UUID.randomUUID().toString());


	public RenderModeEvent(EventType<RenderModeEvent> type) {
		super(type);
	}
	
    public RenderModeEvent(Object source, EventTarget target, EventType<RenderModeEvent> type) {
        super(source, target, type);
    }
}
