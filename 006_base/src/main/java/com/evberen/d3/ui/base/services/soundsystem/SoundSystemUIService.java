/*
 * Gives the UI the sound system's speaker setups and lets every setup be marked as having a dirty
 * TF matrix, passing each call through to the core sound-system service or to the setup itself.
 */
package com.evberen.d3.ui.base.services.soundsystem;

import com.google.inject.Injector;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.soundpressure.SoundPressureUIService;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundSystemUIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoundPressureUIService.class);

    @Inject
    private Injector injector;

    @Inject
    private SoundSystemService soundSystemService;

    public List<SpeakerSetup> getAllSpeakerSetups() {
        return soundSystemService.getAllSpeakerSetups();
    }

    public void invokeAllTfMatrixDirty() {
        // Walks the list the core service returns at call time; an empty list does nothing.
        for (SpeakerSetup setup : getAllSpeakerSetups()) {
            LOGGER.debug("Invoking TfMatrixDirty on {} setup {}...", setup.getLibraryId(), setup.getName());
            setup.invokeTfMatrixDirty();
        }
    }
}
