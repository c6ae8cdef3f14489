package com.evberen.d3.core.services.rigging.safety;

import com.evberen.d3.core.services.model.soundsystem.speakersetup.RiggingService;
import com.evberen.d3.core.services.rigging.RiggingPose;
import com.evberen.d3.core.services.rigging.RiggingPoseService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.deployment.LiftType;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.model.speakerlibrary.LiftPoints;
import com.evberen.d3.model.utils.GeoMath;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.math3.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BGVC1 lifting proof for a flown line array: per-cabinet bolt forces are checked
 * against the frame family's limits, alongside the cabinet-count limit and the pick
 * loads at the frame's lift points.
 *
 * <p>Verdict mapping: more cabinets than the limit → {@code FAIL}; otherwise a peak
 * utilisation below 1 → {@code PASS}, below 2 → {@code DIN_ONLY}, else {@code FAIL}.
 */
public class Bgvc1Service {

    private static final Logger LOGGER = LoggerFactory.getLogger(Bgvc1Service.class);

    /** Gravitational acceleration used for loads (m/s²): mass_kg × GRAVITY → Newtons. */
    private static final double GRAVITY = 10.0;
    /** Load factor applied to the gravity load. */
    private static final double LOAD_FACTOR = 1.35;
    /** Bolt loads are shared between a pair of brackets. */
    private static final double BRACKET_PAIR = 2.0;

    /**
     * Families the proof can evaluate, keyed by {@code SpeakerSetup.libraryId}.
     * Any other family reports {@code NOT_AVAILABLE}.
     */
    private static final Map<String, WpFamilyLimits> FAMILIES = Map.of(
            "WPL", new WplLimits(),
            "WPM", new WpmLimits(),
            "WPS", new WpsLimits(),
            "WPC", new WpcLimits()
    );

    @Inject
    private DeviceLibraryService libraryService;
    @Inject
    private RiggingPoseService poseService;
    @Inject
    private RiggingService riggingService;
    @Inject
    private CumulativeMassService cumulativeMassService;

    /**
     * The families with an implemented BGVC1 proof — the families {@link #analyse} can
     * evaluate to a real verdict rather than {@code NOT_AVAILABLE}. Derived from the
     * internal family-limits table.
     *
     * @return the supported family ids
     */
    public static Set<String> supportedFamilies() {
        // Map.of returns an immutable map, so callers cannot add to the set of supported families
        // through this keySet.
        return FAMILIES.keySet();
    }

    /**
     * Run the BGVC1 proof for {@code setup} under its own lift type (two-point when
     * {@code setup} is null).
     *
     * @param setup the array to evaluate
     * @return the BGVC1 result
     */
    public Bgvc1Result analyse(SpeakerSetup setup) {
        return analyse(setup, setup == null ? LiftType.TWO_POINT : setup.getLiftType());
    }

    /**
     * Run the BGVC1 proof for {@code setup} under lift type {@code liftType}.
     *
     * @param setup    the array to evaluate
     * @param liftType the lift type
     * @return the BGVC1 result
     */
    public Bgvc1Result analyse(SpeakerSetup setup, LiftType liftType) {
        if (setup == null) {
            return Bgvc1Result.undecided(Bgvc1Verdict.NOT_AVAILABLE, "No array selected", liftType, Double.NaN);
        }
        // Mass is computed before the applicability checks so that every undecided result still
        // reports it where available.
        final double total = safeTotalMass(setup);

        if (setup.getType() != SpeakerType.ARRAY) {
            return Bgvc1Result.undecided(Bgvc1Verdict.NOT_APPLICABLE,
                    "BGVC1 applies to line arrays only", liftType, total);
        }
        // Only flown deployments are lifted; stacks and setups without a deployment get no proof.
        if (setup.getDeployment() == null || Support.STACK == setup.getDeployment().getType()) {
            return Bgvc1Result.undecided(Bgvc1Verdict.NOT_APPLICABLE,
                    "Ground stacks are not lifted, so there is no lifting proof", liftType, total);
        }

        final WpFamilyLimits limits = FAMILIES.get(setup.getLibraryId());
        if (limits == null) {
            return Bgvc1Result.undecided(Bgvc1Verdict.NOT_AVAILABLE,
                    "No BGVC1 proof implemented for " + setup.getLibraryId(), liftType, total);
        }
        // Only two-point lifts need lift points at this stage; a one-point lift continues to the
        // later checks.
        if (liftType == LiftType.TWO_POINT && !frameHasLiftPoints(setup)) {
            return Bgvc1Result.undecided(Bgvc1Verdict.NOT_AVAILABLE,
                    "The frame declares no lift points, so a two-point lift cannot be assessed",
                    liftType, total);
        }

        final List<CabinetMass> cabinets = cumulativeMassService.compute(setup);
        final List<RiggingPose> poses = orderedPoses(setup);
        // A mismatch between the counts means the poses are stale or incomplete, so the result is
        // reported as not laid out rather than computed.
        if (cabinets.isEmpty() || poses.size() != cabinets.size()) {
            return Bgvc1Result.undecided(Bgvc1Verdict.NOT_AVAILABLE,
                    "The array has not been laid out yet", liftType, total);
        }

        final List<CabinetForces> forces;
        try {
            forces = computeForces(setup, limits, cabinets, poses);
        } catch (RuntimeException e) {
            LOGGER.warn("BGVC1 could not be computed for setup '{}'", setup.getName(), e);
            return Bgvc1Result.undecided(Bgvc1Verdict.NOT_AVAILABLE, e.getMessage(), liftType, total);
        }

        final List<Bgvc1Check> checks = limits.checks(forces);
        // A NaN peak fails both comparisons, so with no checks the verdict falls through to FAIL.
        final double peak = checks.stream().mapToDouble(Bgvc1Check::utilisation).max().orElse(Double.NaN);

        final double[] pickLoads = pickLoads(setup, cabinets);
        // Only the front pick load is passed in; it decides whether the single-point limit also
        // binds on a two-point lift.
        final int cabLimit = cabinetLimit(setup, liftType, limits, pickLoads[0]);
        // Too many cabinets fails outright; otherwise the peak utilisation decides.
        final Bgvc1Verdict verdict = cabinets.size() > cabLimit ? Bgvc1Verdict.FAIL
                : peak < 1.0 ? Bgvc1Verdict.PASS
                : peak < 2.0 ? Bgvc1Verdict.DIN_ONLY
                : Bgvc1Verdict.FAIL;
        LOGGER.debug("BGVC1 for '{}' ({}): {}, peak utilisation {}, {} of {} cabinets",
                setup.getName(), liftType, verdict, peak, cabinets.size(), cabLimit);

        return new Bgvc1Result(verdict, null, liftType, cabinets.size(), cabLimit,
                checks, forces, total, pickLoads[0], pickLoads[1]);
    }

    /** The binding cabinet limit, or {@link Integer#MAX_VALUE} when the array has no speakers. */
    private int cabinetLimit(SpeakerSetup setup, LiftType liftType, WpFamilyLimits limits, double frontLoad) {
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        List<AbstractSpeaker> speakers = wrapper.getSpeakerFlatList();
        if (speakers.isEmpty()) {
            return Integer.MAX_VALUE;
        }
        Frame externalFrame = wrapper.getExternalFrame();
        String frameId = externalFrame == null ? null : externalFrame.getLibraryId();
        // The limit is keyed by the first speaker's library id, so it assumes every cabinet shares
        // that type.
        int limit = libraryService.getMaxNumberOfBoxes(setup.getLibraryId(), setup.getLimitId(),
                speakers.get(0).getLibraryId(), frameId);
        final boolean singlePointBinds = liftType == LiftType.ONE_POINT
                || limits.singlePointLimitBindsOnTwoPoint(frontLoad);
        if (singlePointBinds) {
            // The binding limit is the smaller of the library limit and the single-point limit for
            // the pick hole.
            limit = Math.min(limit, limits.singlePointCabinetLimit(nearestHole(externalFrame)));
        }
        return limit;
    }

    /** One-based hole of the frame's pick point; 1 when unknown. */
    private static int nearestHole(Frame externalFrame) {
        return externalFrame instanceof SingleFrame single && single.getPickPointIndex() != null
                ? single.getPickPointIndex() + 1 : 1;
    }

    /**
     * Compute the per-cabinet bolt forces from the cumulative mass, the pose tilts and
     * the family's pin-dependent angles.
     */
    private List<CabinetForces> computeForces(SpeakerSetup setup, WpFamilyLimits limits,
                                              List<CabinetMass> cabinets, List<RiggingPose> poses) {
        final int n = cabinets.size();
        // Both lists are used index-aligned below, so they must describe the same cabinets.
        for (int i = 0; i < n; i++) {
            // Both lists are sorted by box number, so this check catches gaps or duplicates that
            // equal list sizes alone would hide.
            if (cabinets.get(i).boxNumber() != poses.get(i).boxNumber()) {
                throw new IllegalStateException(
                        "Cumulative-mass and pose orderings disagree at index " + i);
            }
        }
        final int[] pin = pinPositions(setup, poses);
        // Levers are measured along the frame's forward axis, so a rotated frame does not distort
        // the arms.
        final double[] axis = forwardAxis(new SpeakerSetupWrapper(setup).getExternalFrame());

        final double[] e = limits.e();
        final double[] b = limits.b();
        final double[] g = limits.g();

        final double[] gravity  = new double[n];
        final double[] lever    = new double[n];
        final double[] moment   = new double[n];
        final double[] nbb      = new double[n];
        final double[] nfbo     = new double[n];
        final double[] vfbo     = new double[n];
        for (int i = 0; i < n; i++) {
            final double alpha = poses.get(i).tilt();
            final Point forwardPivot = poses.get(i).topPivotWorld();
            if (forwardPivot == null) {
                throw new IllegalStateException("No top pivot for cabinet " + poses.get(i).boxNumber()
                        + "; cannot locate the front pick");
            }
            // massBelow is cumulative, so the top cabinet carries the load of the whole array.
            gravity[i] = cabinets.get(i).massBelow() * GRAVITY * LOAD_FACTOR;
            lever[i] = along(forwardPivot, axis) - along(cabinets.get(i).cogBelow(), axis);
            moment[i] = gravity[i] * lever[i];
            // The top cabinet uses the family's top-box values, the others the table entry for their pin.
            final double eVal = (i == 0) ? limits.topBoxE(pin[i]) : e[pin[i]];
            final double beta = (i == 0) ? limits.topBoxB(pin[i]) : b[pin[i]];
            // Divides the moment by the pin's lever value; a zero value there would make nbb
            // infinite or NaN.
            nbb[i] = moment[i] / eVal;
            // The tilt-direction component minus the pin-force component is split across the pair
            // of brackets.
            nfbo[i] = (gravity[i] * cosd(alpha) - nbb[i] * cosd(beta)) / BRACKET_PAIR;
            vfbo[i] = (gravity[i] * sind(alpha) - nbb[i] * sind(beta)) / BRACKET_PAIR;
        }

        final List<CabinetForces> result = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            double nfbu = 0.0;
            double vfbu = 0.0;
            if (i < n - 1) {
                // Lower bolts of cabinet i carry the loads of the cabinet below it.
                final double gamma = g[pin[i + 1]];
                final double alpha = poses.get(i).tilt();
                nfbu = (gravity[i + 1] * cosd(alpha) - nbb[i + 1] * cosd(gamma)) / BRACKET_PAIR;
                vfbu = (gravity[i + 1] * sind(alpha) - nbb[i + 1] * sind(gamma)) / BRACKET_PAIR;
            }
            result.add(new CabinetForces(poses.get(i).boxNumber(), pin[i],
                    gravity[i], lever[i], moment[i], nbb[i], nfbo[i], vfbo[i], nfbu, vfbu));
        }
        return result;
    }

    /**
     * The per-cabinet pin index, looked up in the library from each cabinet's tilt and
     * its predecessor: the external frame for the first cabinet, the previous cabinet
     * for every later one.
     */
    private int[] pinPositions(SpeakerSetup setup, List<RiggingPose> poses) {
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        List<AbstractSpeaker> speakers = wrapper.getSpeakerFlatList();
        Frame externalFrame = wrapper.getExternalFrame();
        String systemId = setup.getLibraryId();
        int[] pin = new int[poses.size()];
        for (int i = 0; i < poses.size(); i++) {
            // cabinetIndex maps each sorted pose back into the flattened speaker list, which may
            // be in a different order.
            AbstractSpeaker cabinet = speakers.get(poses.get(i).cabinetIndex());
            // Chain hang: cabinet 0 docks on the frame, each later one on the previous box.
            String predecessor = (i == 0)
                    ? (externalFrame == null ? null : externalFrame.getLibraryId())
                    : speakers.get(poses.get(i - 1).cabinetIndex()).getLibraryId();
            if (predecessor == null) {
                throw new IllegalStateException("Flown array has no external frame; cannot resolve the top pin");
            }
            // The pin depends on the pair of adjacent parts and the cabinet's own tilt angle, not
            // on the pose tilt.
            pin[i] = libraryService.findPinPosition(systemId, Support.FLOWN, predecessor,
                    cabinet.getLibraryId(), cabinet.getTiltAngle());
            LOGGER.trace("stackAngles: Bgvc1Service pin[{}] cabinet={} predecessor={} tilt={} -> pin={}",
                    i, cabinet.getLibraryId(), predecessor, cabinet.getTiltAngle(), pin[i]);
        }
        return pin;
    }

    /** Loads (N) at the frame's front and rear lift points: {front, rear}, or {NaN, NaN} if unknown. */
    private double[] pickLoads(SpeakerSetup setup, List<CabinetMass> cabinets) {
        final double[] unavailable = {Double.NaN, Double.NaN};
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        Frame frame = wrapper.getExternalFrame();
        if (!(frame instanceof SingleFrame) || cabinets.isEmpty()) {
            return unavailable;
        }
        Optional<LiftPoints> lift = libraryService.getFrameLiftPoints(setup.getLibraryId(), frame.getLibraryId());
        RealMatrix frameAbsolute = ((SingleFrame) frame).getAbsolutePositionMatrix();
        if (lift.isEmpty() || frameAbsolute == null) {
            return unavailable;
        }
        Point front = GeoMath.multiply(frameAbsolute, lift.get().front());
        Point rear = GeoMath.multiply(frameAbsolute, lift.get().rear());

        // Combined centre of mass of all cabinets plus every positioned non-speaker part.
        final double[] axis = forwardAxis(wrapper.getExternalFrame());
        // The top cabinet's massBelow and cogBelow already cover every cabinet, so speakers are
        // skipped in the loop.
        double mTotal = cabinets.get(0).massBelow();
        double weightedX = mTotal * along(cabinets.get(0).cogBelow(), axis);
        for (Connectable part : wrapper.getConnectibles()) {
            if (part instanceof AbstractSpeaker || part.getAbsolutePositionMatrix() == null) {
                continue; // cabinets are carried by cumulative mass; detached parts have no pose
            }
            double mass = libraryService.getMass(setup.getLibraryId(), part);
            RealMatrix position = part.getAbsolutePositionMatrix();
            Point centre = GeoMath.multiply(position,
                    libraryService.getCenterOfMass(setup.getLibraryId(), part));
            mTotal += mass;
            weightedX += mass * along(centre, axis);
        }

        final double lges = along(front, axis) - along(rear, axis);
        // If the front and rear picks coincide along the axis, the lever balance has no solution,
        // so no loads are reported.
        if (Math.abs(lges) < 1e-9) {
            return unavailable;
        }
        // Lever balance about the front pick: rear = m·g·xges/lges, front = m·g − rear.
        double xges = along(front, axis) - weightedX / mTotal;
        // Example: 500 kg, pick span 1.0 m, centre of mass 0.3 m behind the front pick gives rear
        // 1500 N and front 3500 N; loads are unfactored.
        double rearLoad = mTotal * GRAVITY * xges / lges;
        return new double[] { mTotal * GRAVITY - rearLoad, rearLoad };
    }

    /** Frame's local X axis projected onto the global XY plane and normalised; {1, 0} when unknown. */
    private static double[] forwardAxis(Frame frame) {
        RealMatrix absolute = frame instanceof SingleFrame ? ((SingleFrame) frame).getAbsolutePositionMatrix() : null;
        if (absolute == null) {
            return new double[]{1.0, 0.0};
        }
        Point origin = GeoMath.multiply(absolute, new Point(0, 0, 0));
        Point localX = GeoMath.multiply(absolute, new Point(1, 0, 0));
        double dx = localX.getX() - origin.getX();
        double dy = localX.getY() - origin.getY();
        double length = Math.hypot(dx, dy);
        // A frame whose local X axis is vertical has no horizontal projection, so the global X
        // axis is used instead.
        if (length < 1e-9) {
            return new double[]{1.0, 0.0};
        }
        return new double[]{dx / length, dy / length};
    }

    /** Coordinate of a point along the given horizontal axis. */
    private static double along(Point point, double[] axis) {
        return point.getX() * axis[0] + point.getY() * axis[1];
    }

    /** Whether the external frame declares lift points. */
    private boolean frameHasLiftPoints(SpeakerSetup setup) {
        Frame frame = new SpeakerSetupWrapper(setup).getExternalFrame();
        return frame != null
                && libraryService.getFrameLiftPoints(setup.getLibraryId(), frame.getLibraryId()).isPresent();
    }

    /** Poses sorted by box number. */
    private List<RiggingPose> orderedPoses(SpeakerSetup setup) {
        List<RiggingPose> poses = new ArrayList<>(poseService.computePoses(setup));
        // This sorts a copy, so the list returned by the pose service is left unchanged.
        poses.sort(Comparator.comparingInt(RiggingPose::boxNumber));
        return poses;
    }

    /** Total mass, or {@code NaN} when it cannot be computed. */
    private double safeTotalMass(SpeakerSetup setup) {
        try {
            return riggingService.getTotalMass(setup);
        } catch (RuntimeException e) {
            LOGGER.debug("No total mass for setup '{}': {}", setup.getName(), e.getMessage());
            return Double.NaN;
        }
    }

    private static double cosd(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    private static double sind(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }
}
