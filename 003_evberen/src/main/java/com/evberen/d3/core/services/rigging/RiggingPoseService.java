package com.evberen.d3.core.services.rigging;

import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.utils.Pair;
import com.evberen.d3.model.base.Bounds;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.deployment.Orientation;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractAudioDevice;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.model.utils.GeoMath;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.math3.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Computes each setup's per-cabinet rigging pose (hanger positions / angles) from the assembled model. */
public class RiggingPoseService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiggingPoseService.class);

    /** A cabinet's local (pre-transform) origin; {@code absolutePositionMatrix * ORIGIN} = world position. */
    private static final Point LOCAL_ORIGIN = new Point(0.0, 0.0, 0.0);

    @Inject
    private DeviceLibraryService libraryService;

    /** The per-cabinet poses for every setup of the System, in speaker-setup-then-index order. */
    public List<RiggingPose> computeAllPoses(SoundSystem system) {
        List<RiggingPose> all = new ArrayList<>();
        if (system == null) {
            return all;
        }
        // Poses are appended per setup, so indices and box numbers restart at every setup within
        // the combined list.
        for (SpeakerSetup setup : system.getSpeakerSetups()) {
            all.addAll(computePoses(setup));
        }
        return all;
    }

    /**
     * The per-cabinet poses of a single setup, in cabinet index order. Empty when the setup has no
     * cabinets; cabinets without an absolute transform are skipped.
     */
    public List<RiggingPose> computePoses(SpeakerSetup setup) {
        List<RiggingPose> poses = new ArrayList<RiggingPose>();
        if (setup == null) {
            return poses;
        }
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        List<AbstractSpeaker> speakers = wrapper.getSpeakerFlatList();
        if (speakers.isEmpty()) {
            return poses;
        }
        String systemId = setup.getLibraryId();
        String frameId = resolveFrameId(wrapper);
        String deploymentId = resolveDeploymentId(setup, systemId);
        // A stack is numbered from the last cabinet upwards; everything else from the first cabinet.
        boolean stack = isStack(setup);
        int count = speakers.size();
        // Resolve each cabinet's (optional) owning sub-group once, and the group order,
        // so every pose carries its group's turn/gain/delay and group index.
        Map<AbstractSpeaker, SubGroup> groupBySpeaker = mapSpeakersToGroups(wrapper);
        List<SubGroup> orderedGroups = subGroupsOf(wrapper);
        for (int i = 0; i < count; i++) {
            AbstractSpeaker speaker = speakers.get(i);
            // Cabinets without a transform are skipped, yet the kept poses still carry their
            // original index i and a box number counted over all cabinets. Gaps in both are
            // therefore possible.
            RealMatrix matrix = speaker.getAbsolutePositionMatrix(); // box->world transform
            if (matrix == null) {
                LOGGER.debug("No absolute transform for cabinet {} of setup {}; skipping", i, setup.getName());
                continue;
            }
            // Applying the box-to-world transform to (0,0,0) yields the transform's translation,
            // i.e. the cabinet origin in world space.
            Point position = GeoMath.multiply(matrix, LOCAL_ORIGIN);
            // The hanger pivots are given in cabinet-local coordinates; bring them to world through the
            // same cabinet transform. Null when the library has no pivot for this model.
            Point topPin = pivotToWorld(systemId, speaker, matrix, true);
            Point bottomPin = pivotToWorld(systemId, speaker, matrix, false);
            // Worked example, count = 4: a stack gives indices 0..3 box numbers 4, 3, 2, 1, so the
            // last cabinet is box 1; any other setup gives 1, 2, 3, 4. topPose and bottomPose pick
            // by this number, not by list index.
            int boxNumber = stack ? (count - i) : (i + 1);
            SubGroup group = groupBySpeaker.get(speaker);
            // The index comes from the same device-order list the map was built from, so a mapped
            // group is always found; -1 marks a cabinet outside every sub-group.
            int subgroupIndex = (group != null) ? orderedGroups.indexOf(group) : -1;
            poses.add(new RiggingPose(
                    setup.getId(), setup.getName(), systemId, speaker.getLibraryId(), setup.getType(),
                    deploymentId, frameId,
                    i, boxNumber, position, extractTiltDeg(matrix), extractTurnDeg(matrix), setup.getTilt(),
                    topPin, bottomPin,
                    speaker.getTiltAngle(), speaker.getInputConfigId(),
                    isCardioidConfig(systemId, speaker.getLibraryId(), speaker.getInputConfigId()),
                    setup.isSnappedToNearestPickPoint(),
                    subgroupIndex,
                    (group != null) ? group.getTurn() : 0d,
                    (group != null) ? group.getGain() : 0d,
                    (group != null) ? group.getDelay() : 0d));
        }
        return poses;
    }

    /**
     * Does this cabinet's selected input configuration map to a cardioid pattern? Looks up the library
     * input configuration for the cabinet's selected {@code inputConfigId} and returns its
     * {@code isCardioid} (null/unset ⇒ false). Unknown library / input / cabinet ⇒ false.
     */
    private boolean isCardioidConfig(String systemId, String boxTypeId, String inputConfigId) {
        // Any missing id short-circuits to false without calling the library, so no lookup
        // exception is logged for it.
        if (systemId == null || boxTypeId == null || inputConfigId == null) {
            return false;
        }
        try {
            InputConfigurationsType.InputConfiguration config = libraryService.findInputConfig(systemId, boxTypeId, inputConfigId);
            // Boolean.TRUE.equals treats an unset (null) cardioid flag as false.
            return config != null && Boolean.TRUE.equals(config.isCardioid());
        } catch (RuntimeException e) {
            LOGGER.debug("No input config {} for {}/{}", inputConfigId, systemId, boxTypeId);
            return false;
        }
    }

    /**
     * The footprint of the setup's first cabinet — {@code {height, depth}} of the mesh's vertex bounds.
     * {@code null} when there are no cabinets or no mesh.
     */
    public double[] cabinetFootprint(SpeakerSetup setup) {
        if (setup == null) {
            return null;
        }
        List<AbstractSpeaker> speakers = new SpeakerSetupWrapper(setup).getSpeakerFlatList();
        if (speakers.isEmpty()) {
            return null;
        }
        try {
            // Only the first cabinet's mesh is measured; the result stands for the whole setup.
            Pair<double[][], int[][]> mesh = libraryService.getMesh(setup.getLibraryId(), speakers.get(0));
            if (mesh == null || mesh.getValue1() == null) {
                return null;
            }
            Bounds bounds = GeoMath.calcVerticesBounds(mesh.getValue1());
            // Order is {height, depth}; callers read it by position.
            return new double[]{bounds.getHeight(), bounds.getDepth()};
        } catch (RuntimeException e) {
            // The exception is passed as the last argument, so its stack trace is logged as well.
            LOGGER.debug("No mesh bounds for setup {}", setup.getName(), e);
            return null;
        }
    }

    /**
     * Map each cabinet to its owning {@link SubGroup} by identity.
     */
    private Map<AbstractSpeaker, SubGroup> mapSpeakersToGroups(SpeakerSetupWrapper wrapper) {
        // Identity rather than equals: two cabinets of the same model that compare equal must
        // still map to their own groups. A cabinet listed in several groups keeps the last group
        // visited.
        Map<AbstractSpeaker, SubGroup> bySpeaker = new IdentityHashMap<AbstractSpeaker, SubGroup>();
        for (SubGroup group : subGroupsOf(wrapper)) {
            for (Object member : group.getSpeakers()) {
                if (member instanceof AbstractSpeaker) {
                    bySpeaker.put((AbstractSpeaker) member, group);
                }
            }
        }
        return bySpeaker;
    }

    /** The setup's {@link SubGroup} devices, in device order. */
    private List<SubGroup> subGroupsOf(SpeakerSetupWrapper wrapper) {
        List<SubGroup> groups = new ArrayList<SubGroup>();
        // Only SubGroup devices are kept, in wrapper device order; this order defines
        // subgroupIndex.
        for (AbstractAudioDevice device : wrapper.getDevices()) {
            if (device instanceof SubGroup) {
                groups.add((SubGroup) device);
            }
        }
        return groups;
    }

    /** The top (smallest box number) cabinet's pose, or null if empty. */
    public RiggingPose topPose(List<RiggingPose> poses) {
        // On a tie the first pose in list order is kept. An empty list gives null.
        return poses.stream().min((a, b) -> Integer.compare(a.boxNumber(), b.boxNumber())).orElse(null);
    }

    /** The bottom (largest box number) cabinet's pose, or null if empty. */
    public RiggingPose bottomPose(List<RiggingPose> poses) {
        // For a tie, max keeps the last of the tied poses, unlike topPose.
        return poses.stream().max((a, b) -> Integer.compare(a.boxNumber(), b.boxNumber())).orElse(null);
    }

    /**
     * A cabinet's hanger pivot in WORLD coordinates: the cabinet transform applied to its pivot
     * (resolved in cabinet-local frame by the library). {@code top} selects the top vs bottom pivot.
     * Returns {@code null} when the library has no pivot for this model or the lookup fails.
     */
    private Point pivotToWorld(String systemId, Connectable deviceType, RealMatrix absolutePositionMatrix, boolean top) {
        // Lookup failures become null, matching the no-pivot case, so callers cannot tell a
        // missing pivot from an error.
        try {
            Point local = top ? libraryService.getTopPivot(systemId, deviceType)
                              : libraryService.getBottomPivot(systemId, deviceType);
            if (local == null) {
                return null;
            }
            return GeoMath.multiply(absolutePositionMatrix, local);
        } catch (RuntimeException e) {
            LOGGER.debug("No {} pivot for {} / {}: {}",
                    top ? "top" : "bottom", systemId, deviceType.getLibraryId(), e.getMessage());
            return null;
        }
    }

    /** The library id of the setup's external frame, or null when there is no frame. */
    private String resolveFrameId(SpeakerSetupWrapper wrapper) {
        Frame frame = wrapper.getExternalFrame();
        return (frame != null) ? frame.getLibraryId() : null;
    }

    /**
     * The id of the deployment to render for this setup:
     *  - SubArray: the first of the system's available deployment blocks; if none can be resolved, the
     *    name of the setup's deployment.
     *  - Other types: the library id of the setup's deployment (null when there is none).
     */
    private String resolveDeploymentId(SpeakerSetup setup, String systemId) {
        Deployment deployment = setup.getDeployment();
        // Compared by reference, which is safe for enum constants and false when the type is null.
        if (SpeakerType.SUB_ARRAY == setup.getType()) {
            // The SubArray per-cabinet geometry comes from the system's deployment block, not the
            // setup's picked deployment; take the first block as a deterministic pick.
            try {
                List<String> blocks = libraryService.getAvailableDeployments(systemId);
                if (!blocks.isEmpty()) {
                    return blocks.get(0);
                }
            } catch (RuntimeException e) {
                LOGGER.debug("No deployment block for {}: {}", systemId, e.getMessage());
            }
            // No resolvable block: fall back to the setup's deployment name.
            return (deployment != null) ? deployment.getName() : null;
        }
        return (deployment != null) ? deployment.getLibraryId() : null;
    }

    /** True when the setup's deployment {@link Support} is {@link Support#STACK}. */
    private boolean isStack(SpeakerSetup setup) {
        // Deployment is fetched twice; a null deployment means not a stack.
        return setup.getDeployment() != null && Support.STACK == setup.getDeployment().getType();
    }

    /** Cabinet tilt in degrees, from the transform's rotation entries (0,2) and (2,2). */
    static double extractTiltDeg(RealMatrix M) {
        // atan2 of entries (0,2) over (2,2); for a pure tilt about the y axis these are sin and
        // cos of the angle. Example: a 10 degree tilt gives about (0.174, 0.985), so 10 degrees.
        // The result lies in (-180, 180].
        return Math.toDegrees(Math.atan2(M.getEntry(0, 2), M.getEntry(2, 2)));
    }

    /** Cabinet turn in degrees, from the transform's rotation entries (1,0) and (1,1). */
    static double extractTurnDeg(RealMatrix M) {
        // Same technique with entries (1,0) over (1,1). Example: (0.5, 0.866) gives 30 degrees.
        return Math.toDegrees(Math.atan2(M.getEntry(1, 0), M.getEntry(1, 1)));
    }

    /**
     * Whether a setup gets a section view. An ARRAY does when it has more than one cabinet; a CLUSTER
     * when it has cabinets and is vertically flown. Other setups have no section view.
     */
    public static boolean hasSectionView(SpeakerSetup setup, int boxCount) {
        if (setup == null) {
            return false;
        }
        // An ARRAY never reaches the cluster check, so a one-cabinet array has no section view
        // whatever its deployment.
        if (SpeakerType.ARRAY == setup.getType()) {
            return boxCount > 1;
        }
        // Only a vertically flown cluster draws a section view; a horizontally flown one is
        // handled by isListedWithoutDrawing.
        return SpeakerType.CLUSTER == setup.getType() && boxCount > 0 && isFlown(setup, Orientation.VERTICAL);
    }

    /**
     * Should this setup be listed on the rig view? Every setup with a rigging view
     * ({@link #hasRiggingView}) plus horizontally-flown clusters, which are listed but draw no
     * section view.
     */
    public static boolean isListedInRigView(SpeakerSetup setup, int boxCount) {
        // The two conditions do not overlap for clusters: vertical flying draws, horizontal flying
        // only lists.
        return hasRiggingView(setup, boxCount) || isListedWithoutDrawing(setup, boxCount);
    }

    /**
     * Is this a horizontally-flown cluster with cabinets — listed on the rig view but not drawing a
     * section view?
     */
    public static boolean isListedWithoutDrawing(SpeakerSetup setup, int boxCount) {
        return setup != null && SpeakerType.CLUSTER == setup.getType() && boxCount > 0
                && isFlown(setup, Orientation.HORIZONTAL);
    }

    /** True when the setup's deployment is flown with the given orientation. */
    private static boolean isFlown(SpeakerSetup setup, Orientation orientation) {
        // A null deployment means not flown.
        Deployment deployment = setup.getDeployment();
        return deployment != null && Support.FLOWN == deployment.getType() && orientation == deployment.getOrientation();
    }

    /**
     * Does this setup get a rigging view? True for setups with a section view
     * ({@link #hasSectionView}) and for a {@link SubArraySetup} with at least one cabinet.
     */
    public static boolean hasRiggingView(SpeakerSetup setup, int boxCount) {
        // A SubArraySetup with cabinets gets a rigging view even when hasSectionView is false.
        return hasSectionView(setup, boxCount) || (setup instanceof SubArraySetup && boxCount > 0);
    }
}
