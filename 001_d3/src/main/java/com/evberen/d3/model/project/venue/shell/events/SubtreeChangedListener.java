/*
 * Callback for subtree changes; Composite implements it to relay child events upward.
 */
package com.evberen.d3.model.project.venue.shell.events;

public interface SubtreeChangedListener {
	
	void handleSubtreeChangedEvent(SubtreeChangedEventArgs args);
	
}
