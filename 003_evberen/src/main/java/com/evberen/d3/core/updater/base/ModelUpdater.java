/*
 * Declares one handler for each kind of model event: project lifecycle, venue, face, sound system,
 * speaker setup, speaker, mechanical part, layer and input changes. It also inherits the coverage
 * listener contract. Every handler here is a default method with an empty body, so an
 * implementation overrides only the events it reacts to and ignores the rest. Added, removed and
 * changed events come as separate methods per element type. Changed events also carry a string
 * naming the affected property.
 */
package com.evberen.d3.core.updater.base;

import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.events.CoverageChangedListener;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.input.InputGroup;
import com.evberen.d3.model.project.soundsystem.input.InputSettings;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractMechanicalPart;
import com.evberen.d3.model.project.venue.Venue;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;

import java.util.List;

public interface ModelUpdater extends CoverageChangedListener {
	
	/**
	 * Initialisation method.
	 */
	default void initialise() {

	}

	/**
	 * The lifecycle handlers from created through closing each receive the project concerned.
	 */
	default void handleProjectCreatedEvent(Project proj) {

	}

	default void handleProjectLoadingEvent(Project proj) {

	}

	default void handleProjectLoadedEvent(Project proj) {

	}

	default void handleProjectSavedEvent(Project proj) {

	}

	default void handleProjectClosingEvent(Project proj) {

	}

	/**
	 * Unlike the other project lifecycle handlers, the closed handler receives no project.
	 */
	default void handleProjectClosedEvent() {

	}

	default void handleVenueChangedEvent(Venue venue, String propertyPath) {

	}

	default void handleFaceAddedEvent(Face addedFace) {

	}

	default void handleFaceRemovedEvent(Face removedFace) {

	}

	default void handleFaceChangedEvent(Face changedFace, String propertyPath) {

	}

	default void handleSoundSystemChangedEvent(SoundSystem soundSystem, String propertyPath) {}

	default void handleSpeakerSetupAddedEvent(SpeakerSetup setup) {}

	default void handleSpeakerSetupRemovedEvent(SpeakerSetup setup) {

	}

	/**
	 * Of the changed handlers, only the speaker setup one also receives a PropertyChangedArgs
	 * alongside the property key.
	 */
	default void handleSpeakerSetupChangedEvent(SpeakerSetup setup, String propertyKey, PropertyChangedArgs args) {

	}

	default void handleSpeakerAddedEvent(AbstractSpeaker speaker) {}

	default void handleSpeakerRemovedEvent(AbstractSpeaker speaker) {

	}

	default void handleSpeakerChangedEvent(AbstractSpeaker speaker, String propertyKey) {

	}

	default void handleMechanicalPartAddedEvent(AbstractMechanicalPart part) {

	}

	default void handleMechanicalPartRemovedEvent(AbstractMechanicalPart part) {

	}

	default void handleMechanicalPartChangedEvent(AbstractMechanicalPart part, String propertyKey) {

	}

	/**
	 * Layer additions and removals arrive as lists, so one call can cover several layers, while a
	 * layer change arrives for a single layer.
	 */
	default void handleLayersAddedEvent(List<? extends Layer> addedLayers) {
		
	}

	default void handleLayersRemovedEvent(List<? extends Layer> removedLayers) {
		
	}

	default void handleLayerChangedEvent(Layer changedLayer, String layerPropertyKey) {
		
	}

	default void handleInputSettingsChangedEvent(InputSettings source, String propertyKey) {

	}

	/**
	 * Input group additions and removals pass the single group affected, and input group changes
	 * also pass the property key.
	 */
	default void handleInputGroupAddedEvent(InputGroup addedGroup) {

	}

	default void handleInputGroupRemovedEvent(InputGroup removedGroup) {

	}

	default void handleInputGroupChangedEvent(InputGroup source, String propertyKey) {

	}
}
