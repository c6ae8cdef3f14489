/*
 * Read-only payload of a property event: source entity, property name, kind of change and values,
 * plus query helpers that listeners use to filter events. A value change carries old and new
 * values, while a list addition or removal carries only the affected element.
 */
package com.evberen.d3.model.base.events;

import com.evberen.d3.model.base.MutableEntity;

import org.apache.commons.lang3.ArrayUtils;

/** 
 * Contains arguments for the {@link MutableEntity} property changed event 
 */
@SuppressWarnings("rawtypes")
public final class PropertyChangedArgs<T> {

	private MutableEntity source;
	private String propertyName;
	private PropertyChange propertyChange;
	private T oldValue;
	private T newValue;

	public PropertyChangedArgs(MutableEntity source, String propertyName,
			T oldValue, T newValue) {
		super();
		this.source = source;
		this.propertyName = propertyName;
		// The two-value form is always a plain value change.
		this.propertyChange = PropertyChange.CHANGED;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
	
	public PropertyChangedArgs(MutableEntity source, String propertyName,
			PropertyChange propertyChange,  
			T newValue) {
		super();
		this.source = source;
		this.propertyName = propertyName;
		this.propertyChange = propertyChange;
		// The kind comes from the caller and oldValue stays null, so for ADDED and REMOVED the
		// element is read from getNewValue.
		this.newValue = newValue;
	}

	public MutableEntity getSource() {
		return source;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public PropertyChange getPropertyChange() {
		return propertyChange;
	}

	public T getOldValue() {
		return oldValue;
	}

	public T getNewValue() {
		return newValue;
	}
	
	
	/* === Test methods === */
	
	public boolean instanceOf(Class<?> clazz) {
		return (getSource() != null) && clazz.isInstance(getSource());
	}
	
	public boolean isChanged(String propertyName) {
		return (getPropertyName() != null) && (getPropertyName().equals(propertyName));
	}

	public boolean isChanged(String propertyName, PropertyChange propertyChange) {
		// Both kind and name must agree, so an ADDED event on "items" does not match a query for
		// REMOVED on "items".
		if((this.propertyChange != null) && (this.propertyChange.equals(propertyChange))) {
			return isChanged(propertyName);
		} else {
			return false;
		}
	}
	
	public boolean isChangedAny(String ...propertyName) {
		// True when the current name is among the given names, so isChangedAny("x", "y") matches
		// an event named "y".
		return ArrayUtils.contains(propertyName, getPropertyName());
	}
	

}
