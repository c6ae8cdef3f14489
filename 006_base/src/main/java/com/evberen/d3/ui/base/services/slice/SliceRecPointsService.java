package com.evberen.d3.ui.base.services.slice;

import com.evberen.common.preset.xsd.slice.linearray.D3LineArray;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.xsd.speaker.AnglesType;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ArraySetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.ConfigurationService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.OrientationService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.utils.SpeakerSetupServiceFactory;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.devices.Array;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.services.utils.SoundSystemFactory;
import com.evberen.d3.ui.base.services.DeviceDataUIService;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates the state of a {@link SpeakerSetup} from a given
 * {@link D3LineArray}, supporting multiple box types.
 */
public class SliceRecPointsService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SliceRecPointsService.class);

    @Inject
    private ISpeakerLibrary speakerLibrary;

    @Inject
    private DeviceDataUIService dataService;

    @Inject
    private SoundSystemFactory soundSystemFactory;

    @Inject
    private SpeakerSetupServiceFactory setupServiceFactory;

    @Inject
    private ArraySetupService arraySetupService;

    /**
     * Steps run in order: position, tilt, turn, deployment, external frame, then per-box count,
     * angles and input configs. Deployment and frame changes come before the angle lookups because
     * the available angles depend on the deployment. An early return on a bad position or rotation
     * string leaves earlier steps already applied.
     */
    public void updateSpeakerSetup(SpeakerSetup setup, D3LineArray d3LineArray)
    {
        LOGGER.debug("Updating {} {} from D3LineArray...", setup.getLibraryId(), setup.getName());

        ConfigurationService configService = setupServiceFactory.createConfigService(setup.getType());
        OrientationService orientationService = setupServiceFactory.createOrientationService(setup.getType());

        // Get new position
        String[] positionCoordsStrings = d3LineArray.getPosition().split(" ");
        // The position must hold at least three space-separated numbers; extra tokens are ignored
        // and a non-numeric token throws NumberFormatException.
        if (positionCoordsStrings.length < 3)
        {
            LOGGER.error("Invalid position string '{}', expected 3 coordinates", d3LineArray.getPosition());
            return;
        }
        double positionX = Double.parseDouble(positionCoordsStrings[0]);
        double positionY = Double.parseDouble(positionCoordsStrings[1]);
        double positionZ = Double.parseDouble(positionCoordsStrings[2]);
        Point newLocation = new Point(positionX, positionY, positionZ);

        // Update position if different
        if (!newLocation.equals(setup.getPosition()))
        {
            LOGGER.debug("Relocating {} {} to new position {}...", setup.getLibraryId(), setup.getName(), newLocation);
            orientationService.relocate(setup, newLocation);
        }

        // Get new angles
        String[] rotationStrings = d3LineArray.getRotation().split(" ");
        if (rotationStrings.length < 3)
        {
            LOGGER.error("Invalid rotation string '{}', expected 3 values", d3LineArray.getRotation());
            return;
        }
        // Index 0 of the rotation string is read by no code here; only tilt (index 1) and turn
        // (index 2) are applied.
        double tilt = Double.parseDouble(rotationStrings[1]);
        double turn = Double.parseDouble(rotationStrings[2]);

        // Update tilt if different
        if (!Double.isNaN(tilt) && tilt != setup.getTilt())
        {
            LOGGER.debug("Tilting {} {} to new angle {}...", setup.getLibraryId(), setup.getName(), tilt);
            orientationService.tilt(setup, tilt);
        }

        // Update turn if different
        if (turn != setup.getTurn())
        {
            LOGGER.debug("Rotating {} {} to new angle {}...", setup.getLibraryId(), setup.getName(), turn);
            orientationService.turn(setup, turn);
        }

        // Update Deployment if different
        String deploymentId = d3LineArray.getDeploymentName();
        // Deployment and frame are replaced only when their library ids differ, so unchanged
        // setups avoid rebuilding configuration.
        if (!deploymentId.equals(setup.getDeployment().getLibraryId()))
        {
            Deployment deployment = soundSystemFactory.createDeployment(setup.getLibraryId(), deploymentId);
            LOGGER.debug("Configuring new Deployment {} on {} {}...", deployment, setup.getLibraryId(), setup.getName());
            configService.changeDeployment(setup, deployment);
        }

        // Update External Frame if different
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        Frame externalFrame = wrapper.getExternalFrame();
        String frameName = d3LineArray.getFrameName();
        if (!frameName.equals(externalFrame.getLibraryId()))
        {
            LOGGER.debug("Configuring new External Frame {} on {} {}...",
                    frameName, setup.getLibraryId(), setup.getName());
            configService.changeExternalFrame(setup, frameName);
        }

        // Split the splay string of pin values and store them
        String[] splayPinIndicesStrings = d3LineArray.getSplayPinIndices().split(" ");
        int[] splayPinIndices = new int[splayPinIndicesStrings.length];
        for (int i = 0; i < splayPinIndicesStrings.length; i++)
        {
            splayPinIndices[i] = Integer.parseInt(splayPinIndicesStrings[i]);
        }

        // Store the input config indices to be applied in the loop below
        String[] inputConfigIndicesString = d3LineArray.getIInputConfig().split(" ");
        int[] inputConfigIndices = new int[inputConfigIndicesString.length];
        for (int i = 0; i < inputConfigIndicesString.length; i++)
        {
            inputConfigIndices[i] = Integer.parseInt(inputConfigIndicesString[i]);
        }

        // One running index across all box types: pins and input configs form flat lists in box
        // order, e.g. boxes 3 and 2 use entries 0–2 then 3–4.
        int inputConfigIndex = 0; // position in the pin and input config indices across all box types
        // update box count, angles and input configs
        List<String> boxTypeNames = d3LineArray.getBoxTypeNames();
        List<Integer> numBoxes = d3LineArray.getNumBoxes();
        int boxTypeIndex = 0;
        for (String boxTypeName : boxTypeNames)
        {
            // The box count is set before the speakers are read, so the cabinet list below
            // reflects the new count.
            arraySetupService.changeBoxesCount(setup, boxTypeName, numBoxes.get(boxTypeIndex));

            List<InputConfigurationsType.InputConfiguration> allInputConfigs = speakerLibrary.getAllInputConfigs(
                    setup.getLibraryId(), boxTypeName);
            LOGGER.trace("Retrieved Input Configs for {} {} - {}", setup.getLibraryId(), setup.getName(), allInputConfigs);

            // Wrap setup
            SpeakerSetupWrapper setupWrapper = new SpeakerSetupWrapper(setup);

            // Find the Composite for the boxType
            Array array = (Array) setupWrapper.findCompositeByBoxType(boxTypeName);

            // Find the relevant individual Speakers for the Composite
            List<Cabinet> arraySpeakers = array.getSpeakers();

            // Store New Angles
            for (int i = 0; i < arraySpeakers.size(); i++)
            {
                // Get i_th speaker
                Cabinet cabinet = arraySpeakers.get(i);
                Connectable previousConnectible = setupWrapper.findPreviousConnectible(cabinet);

                List<AnglesType.Angle> availableAngles = dataService.getAvailableAngles(setup.getLibraryId(),
                        setup.getDeployment(), previousConnectible.getLibraryId(), cabinet.getLibraryId());

                // Pin indices from the line array are 1-based
                int pinIndex = splayPinIndices[inputConfigIndex] - 1;
                // Guard against pin indices that exceed the available angle list
                pinIndex = clampPinIndex(pinIndex, availableAngles.size(), cabinet.getName());

                // Get new angle for i_th pin & cabinet
                double angle = availableAngles.get(pinIndex).getReal().doubleValue();

                // Update angle for i_th cabinet
                if (angle != cabinet.getTiltAngle())
                {
                    LOGGER.debug("Configuring new Angle for setup {} {}, box {}: {}",
                            setup.getLibraryId(), setup.getName(), cabinet.getName(), angle);
                    arraySetupService.changeBoxAngle(setup, cabinet, angle);
                }

                // Update Input Config for i_th cabinet (indices are 1-based)
                arraySetupService.changeInputConfig(setup, cabinet,
                        allInputConfigs.get(inputConfigIndices[inputConfigIndex] - 1).getInternalName());
                inputConfigIndex++;
            }

            boxTypeIndex++;
        }
    }

    /**
     * Clamps {@code pinIndex} into the range {@code [0, available)}.
     *
     * <p>If the pin index exceeds the number of angles available in the device library
     * for the current deployment/frame combination, this method logs a warning and clamps it.</p>
     *
     * @param pinIndex     the 0-based pin index to validate
     * @param available    the number of angles available for this cabinet/deployment
     * @param cabinetName  human-readable cabinet name used in the warning message
     * @return pinIndex unchanged if it is already in range, otherwise the nearest valid index
     */
    private int clampPinIndex(int pinIndex, int available, String cabinetName)
    {
        // Values already inside [0, available) pass through without a warning.
        if (pinIndex >= 0 && pinIndex < available)
        {
            return pinIndex;
        }
        // Below zero gives 0 and past the end gives available − 1; with available 0 this yields
        // -1.
        int clamped = Math.max(0, Math.min(pinIndex, available - 1));
        LOGGER.warn("Pin index {} out of range for box {} ({} angle(s) available); clamped to {}",
                pinIndex, cabinetName, available, clamped);
        return clamped;
    }
}
