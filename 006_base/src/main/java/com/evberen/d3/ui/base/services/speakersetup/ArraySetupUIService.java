/*
 * Applies UI edits to line-array speaker setups by forwarding each one to the core array setup
 * service. Edits that can change how many boxes the array holds (deployment, limit and box count)
 * are wrapped in a pair of box-count-changed calls on the setup, first false and then true. The
 * true call sits in a finally block, so it runs even when the core call throws. A missing library
 * frame during a deployment or limit change is not rethrown; it is logged and shown to the user as
 * a warning dialog.
 */
package com.evberen.d3.ui.base.services.speakersetup;

import com.evberen.d3.core.services.model.soundsystem.speakersetup.ArraySetupService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.deployment.LiftType;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.services.speakersetup.MissingFrameException;
import com.evberen.d3.ui.base.services.speakersetup.base.AbstractSpeakerSetupUIService;
import com.evberen.d3.ui.base.services.utils.DialogFactoryService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArraySetupUIService extends AbstractSpeakerSetupUIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArraySetupUIService.class);

    @Inject
    private ArraySetupService arrayService;

    @Inject
    private DialogFactoryService dialogFactoryService;

    @Override
    public void changeDeployment(SpeakerSetup speakerSetup, Deployment deployment) {
        // This single-argument form, used through the base class, never keeps the box count; pass
        // true to the three-argument overload to ask the core service to keep it.
        changeDeployment(speakerSetup, deployment, false);
    }

    public void changeDeployment(SpeakerSetup speakerSetup, Deployment deployment, boolean keepBoxCount) {
        // Signals false before the core change, and the finally below always follows with true, so
        // the two calls stay paired even when the change fails.
        speakerSetup.invokeBoxCountChanged(false);
        try {
            arrayService.changeDeployment(speakerSetup, deployment, keepBoxCount);
        } catch (MissingFrameException e) {
            // The exception is handled here after reporting, so the caller sees a normal return
            // and the true notification still fires.
            handleMissingFrame(e);
        } finally {
            speakerSetup.invokeBoxCountChanged(true);
        }
    }

    public void changeLimit(SpeakerSetup speakerSetup, String limitId) {
        changeLimit(speakerSetup, limitId, false);
    }

    public void changeLimit(SpeakerSetup speakerSetup, String limitId, boolean keepBoxCount) {
        speakerSetup.invokeBoxCountChanged(false);
        try {
            arrayService.changeLimit(speakerSetup, limitId, keepBoxCount);
        } catch (MissingFrameException e) {
            handleMissingFrame(e);
        } finally {
            speakerSetup.invokeBoxCountChanged(true);
        }
    }

    /**
     * Logs the full exception, then shows its message followed by a fixed note that the library
     * data is incomplete; nothing is retried.
     */
    private void handleMissingFrame(MissingFrameException e) {
        LOGGER.error("Missing frame in speaker library — speaker library data needs fixing", e);
        dialogFactoryService.showWarningDialog(e.getMessage()
                + "\n\nThe speaker library data for this system is incomplete."
                + " Please report this to Martin Audio so the library can be fixed.");
    }

    @Override
    public void changeExternalFrame(SpeakerSetup speakerSetup, String externalFrameId) {
        arrayService.changeExternalFrame(speakerSetup, externalFrameId);
    }

    public void changeSnappedToNearestPickPoint(SpeakerSetup speakerSetup, boolean snappedToNearestPickPoint) {
        arrayService.changeSnappedToNearestPickPoint(speakerSetup, snappedToNearestPickPoint);
    }

    public void changeLiftType(SpeakerSetup speakerSetup, LiftType liftType) {
        arrayService.changeLiftType(speakerSetup, liftType);
    }

    public void changeInputConfigAllBoxes(SpeakerSetup speakerSetup, String inputConfigLibraryId) {
        arrayService.changeInputConfigAllBoxes(speakerSetup, inputConfigLibraryId);
    }

    @Override
    public void changeBoxesCount(SpeakerSetup speakerSetup, String boxType, int count) {
        // Unlike deployment and limit changes, no exception is caught here, so any failure reaches
        // the caller after the true notification.
        speakerSetup.invokeBoxCountChanged(false);
        try {
            arrayService.changeBoxesCount(speakerSetup, boxType, count);
        } finally {
            speakerSetup.invokeBoxCountChanged(true);
        }
    }

    @Override
    public void changeBoxAngle(SpeakerSetup speakerSetup, Cabinet cabinet, double newBoxAngleValue) {
        arrayService.changeBoxAngle(speakerSetup, cabinet, newBoxAngleValue);
    }

    /**
     * Overload resolution picks this form for an int argument, so changeBoxAngle(setup, cabinet,
     * 3) sets pin position 3, while 3.0 goes to the double overload as an angle.
     */
    public void changeBoxAngle(SpeakerSetup speakerSetup, Cabinet cabinet, int newBoxPinPosition) {
        arrayService.changeBoxAngle(speakerSetup, cabinet, newBoxPinPosition);
    }

    @Override
    public void relocate(SpeakerSetup speakerSetup, Point newLocation) {
        arrayService.relocate(speakerSetup, newLocation);
    }

    @Override
    public void tilt(SpeakerSetup speakerSetup, double newTiltValue) {
        arrayService.tilt(speakerSetup, newTiltValue);
    }

    @Override
    public void turn(SpeakerSetup speakerSetup, double newTurnValue) {
        arrayService.turn(speakerSetup, newTurnValue);
    }

    @Override
    public void arrange(SpeakerSetup speakerSetup) {
        arrayService.arrange(speakerSetup);
    }

    @Override
    public void changeInputGain(SpeakerSetup speakerSetup, double newInputGain) {
        // Writes the value onto the model directly instead of going through the core array
        // service.
        speakerSetup.setInputGain(newInputGain);
    }

}
