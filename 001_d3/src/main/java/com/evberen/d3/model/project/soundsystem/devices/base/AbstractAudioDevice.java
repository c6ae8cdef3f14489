package com.evberen.d3.model.project.soundsystem.devices.base;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.utils.PropertyListeners;
import com.evberen.d3.model.project.soundsystem.base.NamedEntity;
import com.evberen.d3.model.project.soundsystem.base.SpeakerSetupComponent;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractAudioDevice extends AbstractEntity implements MutableEntity, NamedEntity, SpeakerSetupComponent {

	private String name;

	/**
	 * Keys are enum constant names, so each SpecProp holds at most one value here.
	 */
	private Map<String,Object> specProperties = new HashMap<>();

	/**
	 * Subclasses fire their property events through this shared helper.
	 */
	protected PropertyListeners propertyListeners = new PropertyListeners(this);

	public AbstractAudioDevice(long id) {
		super(id);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		String oldValue = this.name;
		this.name = name;

		propertyListeners.invokePropertyChangedEvent("name", oldValue, name);
	}

	/**
	 * Sets a device specific property.
	 * @param propName The variable containing the property name.
	 * @param value The property's new value.
	 * @param <T> The type of property.
	 */
	public <T> void setSpecProperty(SpecProp propName, T value) {
		// The old value is read before the put so the change event carries both values.
		T oldValue = getSpecProperty(propName);

		// Storing null is allowed; a later get then returns null, as if the property were unset.
		specProperties.put(propName.name(), value);

		propertyListeners.invokePropertyChangedEvent(propName.name(), oldValue, value);
	}

	/**
	 * Gets a device specific property.
	 * @param propName The variable containing the property name.
	 * @param <T> The type of property
	 * @return The property's value, or null if it is not set.
	 */
	public <T> T getSpecProperty(SpecProp propName) {
		// The cast is unchecked; asking for the wrong type fails only where the caller uses the
		// result.
		return (T)specProperties.get(propName.name());
	}

	@Override
	public void invokeHighlighted(boolean highlighted) {
		// Highlight state is not stored, so the old value is always null.
		propertyListeners.invokePropertyChangedEvent("highlighted", null, highlighted);
	}

	@Override
	public void addEntityChangedListener(PropertyChangedListener entityChangedListener) {
		propertyListeners.addEntityChangedListener(entityChangedListener);
	}

	@Override
	public void removeEntityChangedListener(PropertyChangedListener entityChangedListener) {
		propertyListeners.removeEntityChangedListener(entityChangedListener);
	}
}
