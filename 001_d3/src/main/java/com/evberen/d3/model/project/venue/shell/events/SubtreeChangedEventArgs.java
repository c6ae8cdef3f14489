/*
 * An immutable record of one subtree change: the entity that raised it, the child involved (null
 * when the source's own visibility changed), and the kind of change.
 */
package com.evberen.d3.model.project.venue.shell.events;

import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;

public class SubtreeChangedEventArgs {

	public static enum ChangeType {
		ADDED,
		REMOVED,
		CHANGED,
		VISIBILITY
	}
	
	private AbstractVenueEntity source;
	
	private AbstractVenueEntity element;
	
	private ChangeType changeType;
	
	public SubtreeChangedEventArgs(AbstractVenueEntity source, AbstractVenueEntity element, ChangeType changeType) {
		this.source = source;
		this.element = element;
		this.changeType = changeType;
	}

	public AbstractVenueEntity getSource() {
		return source;
	}

	public AbstractVenueEntity getElement() {
		return element;
	}

	public ChangeType getChangeType() {
		return changeType;
	}
	
}
