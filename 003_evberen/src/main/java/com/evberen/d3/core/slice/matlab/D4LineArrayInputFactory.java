/*
 * Turns a speaker setup into the flat D4LineArrayInput. Position, tilt, turn and deployment are
 * copied directly, and the connection list is walked once, in order. Frames contribute names, and
 * each array contributes one box type whose cabinets each get a splay pin index, looked up against
 * the connectable just above them, and an input config index found by name. The two injected
 * library services supply the angle and input config lists, and the slice model contributes only
 * its EQ optimiser settings.
 */
package com.evberen.d3.core.slice.matlab;

import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.xsd.speaker.AnglesType;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.devices.Array;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assembles a {@link D4LineArrayInput} from the current {@link SpeakerSetup} and {@link D4SliceModel}.
 */
@Singleton
public class D4LineArrayInputFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(D4LineArrayInputFactory.class);
    @Inject private ISpeakerLibrary speakerLibrary;
    @Inject private DeviceLibraryService libraryService;

    /**
     * setup must have a position, a deployment and a connection list, and sliceModel must be
     * non-null; each of these is read directly.
     */
    public D4LineArrayInput build(SpeakerSetup setup, D4SliceModel sliceModel) {
        String prodName = setup.getLibraryId();
        double posX = setup.getPosition().getX();
        double posY = setup.getPosition().getY();
        double posZ = setup.getPosition().getZ();
        double tilt = setup.getTilt();
        double turn = setup.getTurn();
        String deploymentName = setup.getDeployment().getLibraryId();

        List<String> frameNames = new ArrayList<>();
        List<D4LineArrayInput.BoxTypeInfo> boxTypes = new ArrayList<>();

        // Holds the last frame or cabinet seen and carries it across array boundaries, so each
        // cabinet's angle is looked up against whatever sits above it in the chain.
        Connectable previousConnectible = null;
        for (AbstractEntity entity : setup.getConnectionList()) {
            if (entity instanceof SingleFrame frame) {
                frameNames.add(frame.getLibraryId());
                previousConnectible = frame;
                LOGGER.trace("Adding frame {}", frame.getLibraryId());
            } else if (entity instanceof Array array) {
                List<D4LineArrayInput.CabinetInfo> cabinetInfos = new ArrayList<>();
                for (Cabinet cabinet : array.getSpeakers()) {
                    int splayPinIndex = 0;
                    // A cabinet with nothing before it, such as one at the head of the list, keeps
                    // a splay index of 0.
                    if (previousConnectible != null) {
                        List<AnglesType.Angle> availableAngles = getAvailableAngles(
                                setup.getLibraryId(),
                                setup.getDeployment(),
                                previousConnectible.getLibraryId(),
                                cabinet.getLibraryId());
                        int pin = libraryService.indexOfAngle(availableAngles, cabinet.getTiltAngle());
                        // A negative index means the tilt is not among the allowed angles and maps
                        // to 0; otherwise the index becomes 1-based, so a match at position 2
                        // yields 3.
                        splayPinIndex = (pin < 0) ? 0 : pin + 1;
                        LOGGER.trace("stackAngles: D4LineArrayInputFactory {} deployment={} tilt={} -> splayPinIndex={} (of {} available)",
                                cabinet.getLibraryId(), setup.getDeployment().getType(), cabinet.getTiltAngle(),
                                splayPinIndex, availableAngles.size());
                    }

                    int inputConfigIndex = 0;
                    List<InputConfigurationsType.InputConfiguration> allInputConfigs =
                            speakerLibrary.getAllInputConfigs(setup.getLibraryId(), cabinet.getLibraryId());
                    // Searches the configs in order by internal name; the first match gives a
                    // 1-based index, and no match leaves 0.
                    int idx = 0;
                    for (InputConfigurationsType.InputConfiguration inputConfig : allInputConfigs) {
                        if (inputConfig.getInternalName().equals(cabinet.getInputConfigId())) {
                            inputConfigIndex = idx + 1;
                            break;
                        }
                        idx++;
                    }

                    cabinetInfos.add(new D4LineArrayInput.CabinetInfo(splayPinIndex, inputConfigIndex));
                    previousConnectible = cabinet;
                }
                boxTypes.add(new D4LineArrayInput.BoxTypeInfo(array.getBoxTypeId(), array.getSpeakers().size(), cabinetInfos));
                LOGGER.trace("Adding box type {} with {} cabinets", array.getBoxTypeId(), array.getSpeakers().size());
            } else {
                // Unsupported entities are skipped and do not change previousConnectible.
                LOGGER.warn("Unsupported entity in connection list: {}", entity);
            }
        }

        // The first frame becomes the main frame and any later ones become transition frames, in
        // connection order; with no frames the name is an empty string.
        String frameName = frameNames.isEmpty() ? "" : frameNames.get(0);
        // subList is a view of frameNames, and it is copied into a new ArrayList when the record
        // is built.
        List<String> transitionFrameNames = frameNames.size() > 1
                ? frameNames.subList(1, frameNames.size())
                : List.of();

        // The optimiser settings are wrapped in a new D4EqOptimiserModel built from the slice
        // model's, so the input carries its own instance.
        D4EqOptimiserModel eqOptimiser = new D4EqOptimiserModel(sliceModel.getEqOptimiser());
        return new D4LineArrayInput(
                prodName,
                posX,
                posY,
                posZ,
                tilt,
                turn,
                deploymentName,
                setup.getDeployment().getType() == Support.STACK,
                boxTypes,
                frameName,
                new ArrayList<>(transitionFrameNames),
                eqOptimiser
        );
    }

    private List<AnglesType.Angle> getAvailableAngles(String speakerId, Deployment deployment, String upperId, String lowerId) {
        return libraryService.getAngles(speakerId, deployment.getType(), upperId, lowerId);
    }
}
