/*
 * Listener registry and event dispatcher kept per MutableEntity. It stores listeners in
 * registration order, builds PropertyChangedArgs with the entity as source, logs each event at
 * trace level, and then calls every listener that was registered at dispatch time. Value changes
 * and list element additions or removals go through separate invoke methods that differ only in
 * the kind of change they record.
 */
package com.evberen.d3.model.base.events.utils;

import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.events.PropertyChange;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PropertyListeners {

	private static final Logger LOGGER = LoggerFactory.getLogger(PropertyListeners.class);

	private MutableEntity entity;
	private List<PropertyChangedListener> changedListeners;

	public PropertyListeners(MutableEntity entity) {
		super();
		this.entity = entity;
		changedListeners = new ArrayList<>();
	}
	
	public List<PropertyChangedListener> getChangedListeners() {
		// Returns the live list rather than a copy, which lets a forwarder share it and reach
		// listeners registered later.
		return changedListeners;
	}

	public void addEntityChangedListener(PropertyChangedListener listener) {
		// Duplicates are allowed and each registration is called once; removal drops only the
		// first match.
		changedListeners.add(listener);
	}	

	public void removeEntityChangedListener(PropertyChangedListener listener) {
		changedListeners.remove(listener);
	}
	
	public <K> void invokePropertyChangedEvent(String propertyName, K oldValue, K newValue) {
		LOGGER.trace("{}: {} -> {}", propertyName, oldValue, newValue);
		PropertyChangedArgs<K> args = new PropertyChangedArgs<K>(entity, propertyName, oldValue, newValue);
		invokeOnListeners(args);
	}
	
	public <K> void invokeListPropertyAddedEvent(String propertyName, K addedValue) {
		LOGGER.trace("{}: {} -> {}", propertyName, PropertyChange.ADDED, addedValue);
		// Added and removed events carry the element as the new value, with a null old value.
		PropertyChangedArgs<K> args = new PropertyChangedArgs<K>(entity, propertyName, PropertyChange.ADDED, addedValue);
		invokeOnListeners(args);
	}

	public <K> void invokeListPropertyRemovedEvent(String propertyName, K removedValue) {
		LOGGER.trace("{}: {} -> {}", propertyName, PropertyChange.REMOVED, removedValue);
		PropertyChangedArgs<K> args = new PropertyChangedArgs<K>(entity, propertyName, PropertyChange.REMOVED, removedValue);
		invokeOnListeners(args);
	}

	/**
	 * Creates a snapshot of all listeners, then invokes event on them.
	 * In this way the listeners collection can be altered while its' being iterated
	 */
	@SuppressWarnings("rawtypes")
	private <K> void invokeOnListeners(PropertyChangedArgs<K> args) {
		// Create a local snapshot of the listeners
		List<PropertyChangedListener> snapshot = new ArrayList<>(changedListeners);
		for (PropertyChangedListener listener : snapshot) {
			listener.handleEntityChangedEvent(args);
		}
	}

}
