package com.evberen.d3.core.services;

import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.model.utils.GeoMath;

import java.util.List;

import javax.inject.Inject;

/**
 * Service responsible for calculating delay requirements between two speaker systems,
 * including any user-specified delay and speaker-specific latencies.
 */
public class DelayService {
    
    @Inject
    private D3UserConfig userConfig;
    
    @Inject
    private DeviceLibraryService libraryService;
    
    /**
     * Computes the required delay between two speaker setups, taking into account:
     * - Distance between speakers
     * - Speed of sound
     * - User-specified input delay
     * - Speaker system latencies
     * 
     * @param sourceSetup The source speaker setup
     * @param targetSetup The target speaker setup
     * @return The required delay in milliseconds
     */
    public double computeDelay(SpeakerSetup sourceSetup, SpeakerSetup targetSetup) {
        // Compute the time the sound needs to travel between the two speakers
        final double distance = GeoMath.distance(sourceSetup.getPosition(), targetSetup.getPosition());
        final double speedOfSound = userConfig.speedOfSound();
        // Distance and speed of sound must use the same length unit to give seconds. Example: 34.3
        // m at 343 m/s is 0.1 s.
        final double flyingTime = distance / speedOfSound;

        // Calculate source system latency
        final SpeakerSetupWrapper sourceSetupWrapper = new SpeakerSetupWrapper(sourceSetup);
        final List<String> sourceBoxTypes = sourceSetupWrapper.getAllBoxTypes();
        // Only the first box type's latency is used. An empty box-type list makes get(0) throw.
        final double sourceLatency = libraryService.getLatency(sourceSetup.getLibraryId(), sourceBoxTypes.get(0));

        // Calculate target system latency
        final SpeakerSetupWrapper targetSetupWrapper = new SpeakerSetupWrapper(targetSetup);
        final List<String> targetBoxTypes = targetSetupWrapper.getAllBoxTypes();
        final double targetLatency = libraryService.getLatency(targetSetup.getLibraryId(), targetBoxTypes.get(0));

        // Get user-specified delay (convert from ms to seconds)
        final double inputDelay = sourceSetup.getInputDelay() / 1000.0;

        // Calculate final delay in seconds
        final double delayInSeconds = inputDelay + flyingTime + sourceLatency - targetLatency;

        // Convert back to milliseconds
        return delayInSeconds * 1000.0;
    }
}
