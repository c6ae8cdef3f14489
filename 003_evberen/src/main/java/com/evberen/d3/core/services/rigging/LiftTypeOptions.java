package com.evberen.d3.core.services.rigging;

import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.deployment.LiftType;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Which lift types are offered for a given speaker setup.
 */
public final class LiftTypeOptions {

    private static final Logger LOGGER = LoggerFactory.getLogger(LiftTypeOptions.class);

    private LiftTypeOptions() {
    }

    public static List<LiftType> forSetup(SpeakerSetup setup, DeviceLibraryService libraryService) {
        if (setup == null) {
            return List.of();
        }
        // A missing deployment counts as not flown.
        boolean flown = setup.getDeployment() != null && setup.getDeployment().getType() != Support.STACK;
        Frame frame = new SpeakerSetupWrapper(setup).getExternalFrame();
        if (!flown || frame == null) {
            // nothing is suspended from a frame, hence nothing to lift
            return List.of();
        }

        boolean onePoint = false;
        boolean twoPoint = false;
        String systemId = setup.getLibraryId();
        String frameId = frame.getLibraryId();
        try {
            onePoint = !libraryService.getFramePickPoints(systemId, frameId).isEmpty();
            twoPoint = libraryService.getFrameLiftPoints(systemId, frameId).isPresent();
        } catch (RuntimeException e) {
            // no frame data in the library for this system and frame
            LOGGER.debug("No frame data for {} / {}: {}", systemId, frameId, e.getMessage());
        }
        // Flown is already known true here; a failed library lookup leaves both point flags false,
        // so only a cluster still gets TWO_POINT.
        return offered(SpeakerType.CLUSTER == setup.getType(), true, onePoint, twoPoint);
    }

    /**
     * The lift types on offer: none unless flown; {@code ONE_POINT} when the frame has pick points;
     * {@code TWO_POINT} when it has lift points or the setup is a cluster.
     */
    static List<LiftType> offered(boolean cluster, boolean flown, boolean pickPoints, boolean liftPoints) {
        List<LiftType> options = new ArrayList<>(2);
        if (!flown) {
            return options;
        }
        if (pickPoints) {
            options.add(LiftType.ONE_POINT);
        }
        if (liftPoints || cluster) {
            options.add(LiftType.TWO_POINT);
        }
        return options;
    }
}
