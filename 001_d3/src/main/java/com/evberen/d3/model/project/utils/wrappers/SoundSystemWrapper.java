package com.evberen.d3.model.project.utils.wrappers;

import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

public final class SoundSystemWrapper {

	private SoundSystem soundSystem;

	public SoundSystemWrapper(SoundSystem soundSystem) {
		super();
		this.soundSystem = soundSystem;
	}

	
	/**
	 * Finds a speaker setup with the given ID and returns it.
	 * 
	 * @param id
	 *            the ID to search.
	 * @return the requested speaker setup, or null if it doesn't exist.
	 */
	public SpeakerSetup findSpeakerById(long id) {
		// Linear scan; the first setup with a matching id is returned.
		for (SpeakerSetup setup : soundSystem.getSpeakerSetups()) {
			if (setup.getId() == id) {
				return setup;
			}
		}
		return null;
	}

	public boolean containsSpeakers() {
		for (SpeakerSetup speakerSetup : soundSystem.getSpeakerSetups()) {
			// Each setup counts as containing speakers by its own wrapper's rule.
			SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(speakerSetup);
			if (wrapper.containsSpeakers()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if all the speaker setups have a TransferFunction which is ready to use.
	 */
	public boolean areAllSpeakersReady() {
		for (SpeakerSetup setup : soundSystem.getSpeakerSetups()) {
			if (!setup.isTFReady()) {
				return false;
			}
		}
		return true;
	}
	
	public boolean areAllMuted() {
		// allMatch is true for an empty setup list, so no setups counts as all muted.
		return soundSystem.getSpeakerSetups().stream().allMatch(SpeakerSetup::isMuted);
	}
	
	public boolean isAnyMuted() {
		return soundSystem.getSpeakerSetups().stream().anyMatch(SpeakerSetup::isMuted);
	}
	
	public boolean areAllHidden() {
		// Hidden is read from isDisabled; an empty list also counts as all hidden.
		return soundSystem.getSpeakerSetups().stream().allMatch(SpeakerSetup::isDisabled);
	}
	
	public boolean isAnyHidden() {
		return soundSystem.getSpeakerSetups().stream().anyMatch(SpeakerSetup::isDisabled);
	}

}
