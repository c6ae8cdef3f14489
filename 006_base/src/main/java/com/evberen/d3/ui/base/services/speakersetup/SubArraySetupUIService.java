/*
 * Forwards UI edits on subwoofer array setups to the core sub-array setup service and reads back
 * pattern, preset, orientation and library data for the UI. Edits that can change the number of
 * subs (count, box type, pattern and preset) are wrapped in a false/true pair of box-count-changed
 * calls. The true call sits in a finally block, so it runs even if the core call throws;
 * exceptions themselves are not caught. Tilt, external frame, box angle and input gain are
 * accepted and ignored.
 */
package com.evberen.d3.ui.base.services.speakersetup;

import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.sub.base.SubOrientation;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.PatternPreset;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.PatternType;
import com.evberen.d3.ui.base.services.speakersetup.base.AbstractSpeakerSetupUIService;

import java.util.List;

import javax.inject.Inject;

public class SubArraySetupUIService extends AbstractSpeakerSetupUIService {

    @Inject
    private SubArraySetupService subArraySetupService;

    @Override
    public void relocate(SpeakerSetup speakerSetup, Point newLocation) {
        subArraySetupService.relocate(speakerSetup, newLocation);
    }

    @Override
    public void turn(SpeakerSetup speakerSetup, double newTurnValue) {
        subArraySetupService.turn(speakerSetup, newTurnValue);
    }

    @Override
    public void changeInputGain(SpeakerSetup speakerSetup, double newInputGain) {
        // not used for subwoofers
    }

    @Override
    public void tilt(SpeakerSetup speakerSetup, double newTiltValue) {
        // not used for subwoofers
    }

    @Override
    public void changeDeployment(SpeakerSetup speakerSetup, Deployment deployment) {
        subArraySetupService.changeDeployment(speakerSetup, deployment);
    }

    @Override
    public void changeExternalFrame(SpeakerSetup speakerSetup, String externalFrameId) {
        // not required for subwoofers
    }

    @Override
    public void changeBoxesCount(SpeakerSetup speakerSetup, String boxType, int count) {
        // Both notifications fire every time, even when the count is unchanged or the core call
        // fails.
        speakerSetup.invokeBoxCountChanged(false);
        try {
            // The box type argument is ignored; only the count reaches the core service, through
            // its sub-count operation.
            subArraySetupService.changeSubCount(speakerSetup, count);
        } finally {
            speakerSetup.invokeBoxCountChanged(true);
        }
    }

    @Override
    public void changeBoxAngle(SpeakerSetup speakerSetup, Cabinet cabinet, double newBoxAngleValue) {
        // not required for subwoofers
    }

    @Override
    public void arrange(SpeakerSetup speakerSetup) {
        subArraySetupService.arrange(speakerSetup);
    }

    /**
     * Change the loudspeaker type.
     */
    public void changeBoxType(SpeakerSetup speakerSetup, String newBoxTypeLibId) {
        speakerSetup.invokeBoxCountChanged(false);
        try {
            // A type change gets the same bracketing as a count change, so the pair fires even
            // when the library id is unchanged.
            subArraySetupService.changeBoxType(speakerSetup, newBoxTypeLibId);
        } finally {
            speakerSetup.invokeBoxCountChanged(true);
        }
    }

    /**
     * Change the pattern type.
     */
    public void changePattern(SpeakerSetup speakerSetup, PatternType newPatternType) {
        speakerSetup.invokeBoxCountChanged(false);
        try {
            // Pattern changes are bracketed as well, so the true notification always follows the
            // core change for the new pattern type.
            subArraySetupService.changePattern(speakerSetup, newPatternType);
        } finally {
            speakerSetup.invokeBoxCountChanged(true);
        }
    }

    /**
     * Change the preset.
     */
    public void changePreset(SpeakerSetup speakerSetup, PatternPreset newPreset) {
        speakerSetup.invokeBoxCountChanged(false);
        try {
            // Preset changes use the same pairing, and any exception from the core service
            // propagates after the true call.
            subArraySetupService.changePreset(speakerSetup, newPreset);
        } finally {
            speakerSetup.invokeBoxCountChanged(true);
        }
    }

    /**
     * Change the orientation.
     */
    public void changeOrientation(SpeakerSetup speakerSetup, SubOrientation newOrientation) {
        // Sends no box-count notifications, unlike the pattern and preset changes; only the core
        // service handles the new orientation.
        subArraySetupService.changeOrientation(speakerSetup, newOrientation);
    }

    /**
     * Get the current pattern type.
     */
    public PatternType getPatternType(SpeakerSetup speakerSetup) {
        return subArraySetupService.getPatternType(speakerSetup);
    }

    /**
     * Get the current preset.
     */
    public PatternPreset getPreset(SpeakerSetup speakerSetup) {
        return subArraySetupService.getPreset(speakerSetup);
    }

    /**
     * Get the available orientations for the given setup.
     */
    public List<SubOrientation> getAvailableOrientations(SpeakerSetup speakerSetup) {
        // Asks the core service for the setup passed in, so the list can differ from one setup to
        // another rather than being a fixed set.
        return subArraySetupService.getAvailableOrientations(speakerSetup);
    }

    /**
     * Get the current orientation.
     */
    public SubOrientation getOrientation(SpeakerSetup speakerSetup) {
        return subArraySetupService.getOrientation(speakerSetup);
    }

    /**
     * Get the sub library IDs for the given pattern type.
     */
    public List<String> getSubLibraryIDs(PatternType patternType) {
        // Keyed by pattern type alone, so no setup is needed; getAvailablePatternTypes below goes
        // the other way, from a library id to its pattern types.
        return subArraySetupService.getSubLibraryIDs(patternType);
    }

    /**
     * Get list of pattern types that are available for the given library ID.
     */
    public List<PatternType> getAvailablePatternTypes(String libID) {
        return subArraySetupService.getAvailablePatternTypes(libID);
    }

}
