package com.evberen.d3.model.base.events;

/** 
 * Listens for the {@link MutableEntity} property changed event 
 */
public interface PropertyChangedListener {

	/**
	 * Called synchronously on the thread that changed the entity.
	 */
	void handleEntityChangedEvent(PropertyChangedArgs args);
	
}
