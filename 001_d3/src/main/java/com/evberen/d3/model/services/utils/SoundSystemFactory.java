package com.evberen.d3.model.services.utils;

import com.evberen.common.model.factory.AbstractModelFactory;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.xsd.speaker.DeploymentType;
import com.evberen.common.speaker.library.xsd.speaker.SourcesType;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.deployment.Orientation;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.devices.Array;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.Cluster;
import com.evberen.d3.model.project.soundsystem.devices.Loudspeaker;
import com.evberen.d3.model.project.soundsystem.devices.Source;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.mechanics.MultiFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractMechanicalPart;
import com.evberen.d3.model.project.soundsystem.sub.updater.BeamDirtyUpdater;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.model.specific.FrameUsageBehaviour;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for sound-system model objects. Every created item takes a fresh id from
 * getNextUniqueId, so ids are never shared between instances made here.
 */
public final class SoundSystemFactory extends AbstractModelFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoundSystemFactory.class);

    @Inject
    private DeviceLibraryService libraryService;

    @Inject
    private ISpeakerLibrary speakerLibrary;

    /**
     * Resolves the model type from the library id. The checks run in order, so an id that matches
     * several kinds is treated as a loudspeaker first, then a cluster, then an array.
     */
    private SpeakerType getSpeakerType(String speakerId) {
        if (libraryService.isLoudspeakerType(speakerId)) {
            return SpeakerType.LOUDSPEAKER;
        }
        if (libraryService.isClusterType(speakerId)) {
            return SpeakerType.CLUSTER;
        }
        if (libraryService.isArrayType(speakerId)) {
            return SpeakerType.ARRAY;
        }
        // An unknown id stops creation here rather than building a setup with no type.
        throw new IllegalArgumentException("Cannot determine speaker type for id " + speakerId + "!!!");
    }

    /**
     * Get next default speaker or sub-array name which will be used when creating a new instance (i.e. LA8 001).
     * Passing parameter is the device library id (i.e. LA8). Must be consistent with createSpeakerSetup and
     * createSubArraySetup.
     * @param libraryId Library id
     * @return Default speaker or sub-array name
     */
    public String getDefaultDeviceName(String libraryId) {
        // This pops from the same "speakers" sequence that createSpeakerSetup draws from, which is
        // what keeps the previewed name and the created name in step.
        return popNextDefaultName("speakers", libraryId);
    }

    /**
     * Create a new sub-array setup from a given library id, which is the type of speaker (i.e. LA8). Must be consistent
     * with getDefaultDeviceName and createSpeakerSetup.
     * A SubArraySetup is the root item for a sub-array of speakers in the SoundSystem
     * @param libraryId Library id
     * @return Sub-array setup instance
     */
    public SubArraySetup createSubArraySetup(String libraryId) {
        // Sub-arrays are placed at the origin on the floor (z = 0), unlike speaker setups.
        SubArraySetup result = new SubArraySetup(getNextUniqueId(), libraryId);
        result.setPosition(new Point(0.0, 0.0, 0.0));
        String name = nextDefaultName("subarray", libraryId);
        result.setName(name);
        // The updater is built for its effect on the setup it is given; its reference is not kept
        // here.
        new BeamDirtyUpdater(result);
        return result;
    }

    /**
     * Create a new speaker setup from a given library id, which is the type of speaker (i.e. LA8). Must be consistent
     * with getDefaultDeviceName and createSubArraySetup.
     * A SpeakerSetup is the unit of instantiation in the sound system.
     * @param libraryId Library id of speaker
     * @return Return speaker setup
     */
    public SpeakerSetup createSpeakerSetup(String libraryId) {
        // An invalid id is not rejected at this point. getSpeakerType below still throws if no
        // type matches.
        if (!libraryService.isValidSpeakerId(libraryId)) {
            // TODO: LOGGER
        }
        SpeakerType type = getSpeakerType(libraryId);
        SpeakerSetup result = new SpeakerSetup(getNextUniqueId(), libraryId, type);
        // New speaker setups start 3.0 above the origin, while sub-arrays start at 0.0.
        result.setPosition(new Point(0.0, 0.0, 3.0));
        String speakerName = nextDefaultName("speakers", libraryId);
        result.setName(speakerName);
        return result;
    }

    /**
     * Create instance of a multi-frame from library id
     * @param speakerId Owner speaker Library Id
     * @param frameId Library id of the frame
     * @return New multi-frame instance.
     */
    public MultiFrame createMultiFrame(String speakerId, String frameId) {
        MultiFrame result = new MultiFrame(getNextUniqueId(), frameId);
        // Multi-frames are always marked external, like the frames from createExternalFrame.
        result.setExternal(true);
        loadFrameProperties(speakerId, result);
        // The behaviour lookup uses the library id stored on the frame, which is the same value as
        // frameId.
        String classPath = libraryService.getFrameUsageBehaviourClass(speakerId, result.getLibraryId());
        // A blank or null class path means the frame gets no behaviour, and that is not treated as
        // an error.
        if (StringUtils.isNotBlank(classPath)) {
            try {
                Class<?> clazz = Class.forName(classPath);
                // A class that does not implement FrameUsageBehaviour is only logged. The frame is
                // still returned without a behaviour.
                if (FrameUsageBehaviour.class.isAssignableFrom(clazz)) {
                    @SuppressWarnings("unchecked")
                    Class<? extends FrameUsageBehaviour> behaviourClass = (Class<? extends FrameUsageBehaviour>)clazz;
                    // The behaviour is obtained from the injector, so its own dependencies are
                    // supplied.
                    FrameUsageBehaviour behaviour = injector.getInstance(behaviourClass);
                    result.setBehaviour(behaviour);
                } else {
                    LOGGER.error("Class {} must define FrameUsageBehaviour interface!!!", clazz.getName());
                }
            } catch (ClassNotFoundException e) {
                String message = String.format("Cannot create frame usage behaviour class '%s'!!!", classPath);
                LOGGER.error(message, e);
            }
        }
        return result;
    }

    /**
     * Create instance of a external frame from library id
     * @param speakerId Owner speaker Library Id
     * @param frameId Library id of the frame
     * @return New single frame instance.
     */
    public SingleFrame createExternalFrame(String speakerId, String frameId) {
        SingleFrame result = new SingleFrame(getNextUniqueId(), frameId);
        result.setExternal(true);
        loadFrameProperties(speakerId, result);
        return result;
    }

    /**
     * Create instance of a standard frame from library id
     * @param speakerId Owner speaker Library Id
     * @param frameId Library id of the frame
     * @return New single frame instance.
     */
    public SingleFrame createFrame(String speakerId, String frameId) {
        SingleFrame result = new SingleFrame(getNextUniqueId(), frameId);
        loadFrameProperties(speakerId, result);
        return result;
    }

    /**
     * The frame's name is the library display name for this speaker and frame pair. The frame's
     * library id must already be set.
     */
    private void loadFrameProperties(String speakerId, AbstractMechanicalPart frame) {
        String displayName = speakerLibrary.getDisplayName(speakerId, frame.getLibraryId());
        frame.setName(displayName);
    }

    /**
     * Create instance of array box type
     * @param boxTypeId DeviceLibrary id of the array element
     * @return New array instance.
     */
    public Array createArray(String boxTypeId) {
        return new Array(getNextUniqueId(), boxTypeId);
    }

    /**
     * Create instance of cluster box type
     * @param boxTypeId DeviceLibrary Id
     * @return New cluster instance
     */
    public Cluster createCluster(String boxTypeId) {
        return new Cluster(getNextUniqueId(), boxTypeId);
    }

    /**
     * Create instance of sub group box type
     * @param boxTypeId DeviceLibrary Id
     * @return New sub group instance
     */
    public SubGroup createSubGroup(String boxTypeId) {
        return new SubGroup(getNextUniqueId(), boxTypeId);
    }

    /**
     * Create instance of simple loudspeaker box type
     * @param speakerId DeviceLibrary Id of parent speaker
     * @param boxTypeId DeviceLibrary id
     * @return New loudspeaker instance. No DrivePath assigned
     */
    public Loudspeaker createLoudspeaker(String speakerId, String boxTypeId) {
        // The display name is set before the sources are filled. Unlike createCabinet, this method
        // names the speaker.
        Loudspeaker loudspeaker = new Loudspeaker(getNextUniqueId(), boxTypeId);
        String displayName = speakerLibrary.getDisplayName(speakerId, boxTypeId);
        loudspeaker.setName(displayName);
        fillSources(speakerId, loudspeaker);
        return loudspeaker;
    }

    /**
     * Create instance of a cabinet box type
     * @param speakerId DeviceLibrary Id of parent speaker
     * @param boxTypeId DeviceLibrary id of cabinet box type
     * @return New cabinet instance
     */
    public Cabinet createCabinet(String speakerId, String boxTypeId) {
        Cabinet cabinet = new Cabinet(getNextUniqueId(), boxTypeId);
        fillSources(speakerId, cabinet);
        return cabinet;
    }

    /**
     * Create instance of the SoundSystem Deployment part
     * @param systemId DeviceLibrary Id of parent speaker
     * @param deploymentId DeviceLibrary id of the deployment
     * @return Deployment instance
     */
    public Deployment createDeployment(String systemId, String deploymentId) {
        DeploymentType deployment = speakerLibrary.findDeployment(systemId, deploymentId);
        // Library enum names are matched to model enums by upper-casing their names. A name with
        // no matching constant makes valueOf throw IllegalArgumentException.
        Orientation orientation = Orientation.valueOf(deployment.getOrientation().name().toUpperCase());
        Support support = Support.valueOf(deployment.getSupport().name().toUpperCase());
        return new Deployment(deployment.getInternalName(), deployment.getDisplayName(), orientation, support);
    }

    /**
     * The default deployment for a sub-array, to be used when creating a new sub-array
     */
    public Deployment getDefaultSubArrayDeployment(String systemId) {
        // The system id is used as the internal name, with the fixed display name "Sub Array".
        return new Deployment(systemId, "Sub Array", Orientation.NONE, Support.GROUND);
    }

    /**
     * Get default deployment for a given speaker type, or null if none is available
     */
    public Deployment getDefaultDeployment(String speakerId) {
        List<String> availableDeployments = libraryService.getAvailableDeployments(speakerId);
        // The first available deployment is the default. An empty list returns null, so callers
        // must handle null.
        if (!availableDeployments.isEmpty()) {
            String defaultDeploymentId = availableDeployments.get(0);
            return createDeployment(speakerId, defaultDeploymentId);
        }
        return null;
    }

    /**
     * Add sources to speaker. Requires boxTypeId to be set
     */
    private void fillSources(String speakerId, AbstractSpeaker speaker) {
        // Sources are looked up by the speaker's library id, so that id must already be set when
        // this is called.
        String boxTypeId = speaker.getLibraryId();
        List<SourcesType.Source> sources = libraryService.getSourcesForBox(speakerId, boxTypeId);
        for (SourcesType.Source source : sources) {
            // Each library source becomes a new model Source with its own unique id. An empty list
            // adds no sources.
            Source modelSource = new Source(getNextUniqueId(), source.getInternalName());
            modelSource.setDefinitionId(source.getDfn());
            speaker.addSource(modelSource);
        }
    }
}
