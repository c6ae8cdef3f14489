/*
 * Relays property events from a nested entity to its owner's listener list, passing the same args
 * object through unchanged.
 */
package com.evberen.d3.model.base.events.forwarders;

import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;

import java.util.List;

public class PropertyEventsForwarder implements PropertyChangedListener {
	
	private Object parent;
	private List<PropertyChangedListener> listeners;

	public PropertyEventsForwarder(Object parent, List<PropertyChangedListener> listeners) {
		this.parent = parent;
		// The list is kept by reference, so listeners added later to the owner's list are also
		// reached.
		this.listeners = listeners;
	}

	@Override
	public void handleEntityChangedEvent(PropertyChangedArgs args) {
		// Pass to all listeners
		for (PropertyChangedListener listener : listeners) {
			listener.handleEntityChangedEvent(args);
		}
	}
}
