package com.evberen.common.javafx.components.fxviewer.handler;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A handler registered on an {@link com.evberen.common.javafx.components.fxviewer.FXViewer} with
 * {@code registerHandler}. It receives the viewer events of the types given to the constructor.
 */
public abstract class AbstractViewerHandler {

	private final Set<EventType> eventTypes;

	/**
	 * @param types the event types this handler receives
	 */
	public AbstractViewerHandler(EventType... types) {
		// EnumSet.of(first, rest) needs at least one element, so no types gives an empty set. A
		// type given twice is kept once.
		eventTypes = types.length == 0 ? EnumSet.noneOf(EventType.class) : EnumSet.of(types[0], types);
	}

	/**
	 * @return the (unmodifiable) event types this handler receives
	 */
	public Set<EventType> getEventTypes() {
		return Collections.unmodifiableSet(eventTypes);
	}

	/**
	 * @return true if this handler receives events of the given type
	 */
	public boolean isHandling(EventType type) {
		return eventTypes.contains(type);
	}

	/**
	 * Called by the viewer for each event of a type this handler receives.
	 */
	public abstract void handle(ViewerEvent event);
}
