/*
 * Forwards UI edits on single-loudspeaker setups to the core loudspeaker setup service. Placement,
 * deployment, external frame and arrange calls pass straight through. Box count, box angle and
 * input gain are accepted and ignored. None of these methods send box-count-changed notifications,
 * unlike the array and cluster variants.
 */
package com.evberen.d3.ui.base.services.speakersetup;

import com.evberen.d3.core.services.model.soundsystem.speakersetup.LoudspeakerSetupService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.ui.base.services.speakersetup.base.AbstractSpeakerSetupUIService;

import javax.inject.Inject;

public class LoudspeakerSetupUIService extends AbstractSpeakerSetupUIService {

    @Inject
    private LoudspeakerSetupService loudspeakerService;

    @Override
    public void changeDeployment(SpeakerSetup speakerSetup, Deployment deployment) {
        loudspeakerService.changeDeployment(speakerSetup, deployment);
    }

    @Override
    public void changeExternalFrame(SpeakerSetup speakerSetup, String externalFrameId) {
        loudspeakerService.changeExternalFrame(speakerSetup, externalFrameId);
    }

    /**
     * Callers get a normal return with the setup unchanged, so a count entered for this setup type
     * has no effect.
     */
    @Override
    public void changeBoxesCount(SpeakerSetup speakerSetup, String boxType, int boxCount) {
        // no configurable boxes count here
    }

    @Override
    public void changeBoxAngle(SpeakerSetup speakerSetup, Cabinet cabinet, double newBoxAngleValue) {
        // no boxes angle
    }

    @Override
    public void relocate(SpeakerSetup speakerSetup, Point newLocation) {
        loudspeakerService.relocate(speakerSetup, newLocation);
    }

    @Override
    public void tilt(SpeakerSetup speakerSetup, double newTiltValue) {
        loudspeakerService.tilt(speakerSetup, newTiltValue);
    }

    @Override
    public void turn(SpeakerSetup speakerSetup, double newTurnValue) {
        loudspeakerService.turn(speakerSetup, newTurnValue);
    }

    @Override
    public void arrange(SpeakerSetup speakerSetup) {
        loudspeakerService.arrange(speakerSetup);
    }

    /**
     * The value is dropped and the setup's input gain stays as it was.
     */
    @Override
    public void changeInputGain(SpeakerSetup speakerSetup, double newInputGain) {
        // interface obligations
    }
}
