package com.evberen.d3.model.base.events;

/** 
 * Listens for the {@link StructuralEntity} child added/removed event 
 */
public interface TreeStructureChangedListener {

	/**
	 * The args object is shared and changed while it bubbles up the tree.
	 */
	void handleChildAddedEvent(StructureChangedArgs<?> args);
	void handleChildRemovedEvent(StructureChangedArgs<?> args);
	
}
