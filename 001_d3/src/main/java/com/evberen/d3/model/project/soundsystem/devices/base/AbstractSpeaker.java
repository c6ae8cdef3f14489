/*
 * Holds state shared by Cabinet and Loudspeaker: a fixed library id, an optional input config id,
 * connected sources, gain, delay and mute. Scalar setters store first, then fire a property-change
 * event with old and new values through the inherited listeners, while the source list changes
 * silently.
 */
package com.evberen.d3.model.project.soundsystem.devices.base;

import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.base.LibraryEntity;
import com.evberen.d3.model.project.soundsystem.devices.Source;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class, which stores the basic information that is relevant for all speakers.
 */
public abstract class AbstractSpeaker extends AbstractAudioDevice implements LibraryEntity, Connectable {

	/**
	 * The ID of the speaker in the library
	 */
	@PersistValue
	private String libraryId;

	/**
	 * The ID of the speaker's input routing, if it has one.
	 */
	@PersistValue
	private String inputConfigId;

	/**
	 * The sources connected to the speaker
	 */
	private List<Source> sourceList;

	private double gain;

	private double delay;

	private boolean muted;

	public AbstractSpeaker(long id, String libraryId) {
		super(id);
		this.libraryId = libraryId;

		sourceList = new ArrayList<>();
	}

	@Override
	public String getLibraryId() {
		return libraryId;
	}

	public String getInputConfigId() {
		return inputConfigId;
	}

	public void setInputConfigId(String inputConfigId) {
		String oldValue = this.inputConfigId;
		this.inputConfigId = inputConfigId;

		// Listeners get this change under the key "inputRoutingId", not the field name.
		propertyListeners.invokePropertyChangedEvent("inputRoutingId", oldValue, inputConfigId);
	}

	/**
	 * Duplicates are accepted and no listener is notified.
	 */
	public void addSource(Source source) {
		sourceList.add(source);
	}

	/**
	 * Removes only the first equal entry, does nothing if the source is absent, and fires no
	 * event.
	 */
	public void removeSource(Source source) {
		sourceList.remove(source);
	}

	/**
	 * Returns the internal list itself, so caller edits change this speaker's sources without any
	 * event.
	 */
	public List<Source> getSourceList() {
		return sourceList;
	}

	public double getGain() {
		return gain;
	}

	public void setGain(double gain) {
		double oldValue = this.gain;
		this.gain = gain;

		propertyListeners.invokePropertyChangedEvent("gain", oldValue, gain);
	}

	public double getDelay() {
		return delay;
	}

	public void setDelay(double delay) {
		double oldValue = this.delay;
		this.delay = delay;

		propertyListeners.invokePropertyChangedEvent("delay", oldValue, delay);
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		boolean oldValue = this.muted;
		this.muted = muted;

		propertyListeners.invokePropertyChangedEvent("muted", oldValue, muted);
	}
}
