/*
 * Forwards UI edits on cluster speaker setups to the core cluster setup service. Deployment and
 * box-count changes are wrapped in a false/true pair of box-count-changed calls, with the true
 * call in a finally block. Unlike the array variant, no exception is caught, so failures reach the
 * caller. Input gain is accepted but ignored.
 */
package com.evberen.d3.ui.base.services.speakersetup;

import com.evberen.d3.core.services.model.soundsystem.speakersetup.ClusterSetupService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.ui.base.services.speakersetup.base.AbstractSpeakerSetupUIService;

import javax.inject.Inject;

public class ClusterSetupUIService extends AbstractSpeakerSetupUIService {

    @Inject
    private ClusterSetupService clusterService;

    @Override
    public void changeDeployment(SpeakerSetup speakerSetup, Deployment deployment) {
        // The finally below makes the matching true call whether or not the core change throws.
        speakerSetup.invokeBoxCountChanged(false);
        try {
            clusterService.changeDeployment(speakerSetup, deployment);
        } finally {
            speakerSetup.invokeBoxCountChanged(true);
        }
    }

    @Override
    public void changeExternalFrame(SpeakerSetup speakerSetup, String externalFrameId) {
        clusterService.changeExternalFrame(speakerSetup, externalFrameId);
    }

    /**
     * Takes a frame id just as changeExternalFrame does, but routes it to the bottom-frame
     * operation of the core service.
     */
    public void changeBottomFrame(SpeakerSetup speakerSetup, String externalFrameId) {
        clusterService.changeBottomFrame(speakerSetup, externalFrameId);
    }

    @Override
    public void changeBoxesCount(SpeakerSetup speakerSetup, String boxType, int count) {
        speakerSetup.invokeBoxCountChanged(false);
        try {
            clusterService.changeBoxesCount(speakerSetup, boxType, count);
        } finally {
            speakerSetup.invokeBoxCountChanged(true);
        }
    }

    @Override
    public void changeBoxAngle(SpeakerSetup speakerSetup, Cabinet cabinet, double newBoxAngleValue) {
        clusterService.changeBoxAngle(speakerSetup, cabinet, newBoxAngleValue);
    }

    /**
     * Sets the box angles from a deployment id in one call, in contrast to the per-cabinet
     * changeBoxAngle above.
     */
    public void changeBoxAngles(SpeakerSetup speakerSetup, String deploymentId) {
        clusterService.changeBoxAngles(speakerSetup, deploymentId);
    }

    @Override
    public void relocate(SpeakerSetup speakerSetup, Point newLocation) {
        clusterService.relocate(speakerSetup, newLocation);
    }

    @Override
    public void tilt(SpeakerSetup speakerSetup, double newTiltValue) {
        clusterService.tilt(speakerSetup, newTiltValue);
    }

    @Override
    public void turn(SpeakerSetup speakerSetup, double newTurnValue) {
        clusterService.turn(speakerSetup, newTurnValue);
    }

    @Override
    public void arrange(SpeakerSetup speakerSetup) {
        clusterService.arrange(speakerSetup);
    }

    public void changeInputRouting(SpeakerSetup speakerSetup, Cabinet cabinet, String inputRoutingId) {
        // Delegates to the core service's changeInputConfig, passing the routing id through as the
        // input config id for the given cabinet.
        clusterService.changeInputConfig(speakerSetup, cabinet, inputRoutingId);
    }

    public void changeHFGain(SpeakerSetup speakerSetup, Cabinet cabinet, double hfGain) {
        clusterService.changeHFGain(speakerSetup, cabinet, hfGain);
    }

    @Override
    public void changeInputGain(SpeakerSetup speakerSetup, double newInputGain) {
        // interface obligations - cluster speaker setup has no input gain
    }
}
