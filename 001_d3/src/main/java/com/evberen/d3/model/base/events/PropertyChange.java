/*
 * Kinds of property event: list element added, list element removed, or value changed.
 */
package com.evberen.d3.model.base.events;

public enum PropertyChange {
	ADDED,
	REMOVED,
	CHANGED,
}
