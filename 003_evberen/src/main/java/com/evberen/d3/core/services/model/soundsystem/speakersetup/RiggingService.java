/*
 * Derives rigging data for a speaker setup from device-library data: a mass-weighted centre of
 * gravity, a pick point index per frame and a trim point at the lowest mesh vertex. computeRigging
 * must run in its fixed order, because the pick point search reads the centre of gravity it has
 * just stored. The two public angle queries depend on that stored centre of gravity and on each
 * frame's stored pick point index. They return the tilt, in degrees, at which the setup would hang
 * from the current or a neighbouring pick point. Every angle is atan2 of the horizontal x offset
 * over the vertical z offset from the centre of gravity to the pick point.
 */
package com.evberen.d3.core.services.model.soundsystem.speakersetup;

import com.evberen.common.utils.Pair;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.mechanics.MultiFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.model.utils.GeoMath;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.math3.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RiggingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiggingService.class);

    /**
     * Source of per-device masses, centres of mass, frame pick points and meshes, all looked up by
     * the setup's library id.
     */
    @Inject
    private DeviceLibraryService libraryService;
    /**
     * Read only to decide whether the per-hole pick point angles are logged.
     */
    @Inject
    private D3AppConfig d3Config;

    public void computeRigging(SpeakerSetup setup) {
        // The centre of gravity is stored first because computePickPointIndex reads it back from
        // the setup.
        Point result = computeRelativeCoG(setup);
        setup.setCenterOfGravity(result);
        computePickPointIndex(setup);
        computeTrimHeight(setup);
    }

    public double getTotalMass(SpeakerSetup setup) {
        double result = 0;
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        List<Connectable> connectibles = wrapper.getConnectibles();

        for (Connectable connectible : connectibles) {
            // Every connectable must have a mass in the library, because the Double is unboxed
            // into the running sum.
            Double mass = libraryService.getMass(setup.getLibraryId(), connectible);
            result += mass;
        }
        return result;
    }

    /**
     * Returns the tilt for the pick point each frame already holds, or null when there is no
     * external frame or every frame sits on a stack deployment.
     */
    public Double getAngleToNearestPickPoint(SpeakerSetup setup) {
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        Frame externalFrame = wrapper.getExternalFrame();

        if (externalFrame == null)
            return null;

        // gather all frames into a list
        List<SingleFrame> frames = new ArrayList<>();
        if (externalFrame instanceof MultiFrame) {
            frames.addAll(((MultiFrame) externalFrame).getSubParts());
        } else {
            frames.add((SingleFrame) externalFrame);
        }

        Double tiltAngle = null;

        // Built with all rotation arguments zero, unlike computePickPointIndex, which passes the
        // setup tilt.
        RealMatrix setupTiltMatrix = GeoMath.createRotation(0, 0, 0, new Point(0, 0, 0));
        Point relativeCoG = GeoMath.multiply(setupTiltMatrix, setup.getCenterOfGravity());

        for (SingleFrame frame : frames) {
            Integer originalPickPointIndex = null;

            // stack config has no pick points
            if (setup.getDeployment().getType() == Support.STACK) {
                // Stack deployments clear the frame's pick point index and contribute no angle.
                frame.setPickPointIndex(originalPickPointIndex);
                continue;
            }

            List<Point> pickPoints = libraryService.getFramePickPoints(setup.getLibraryId(), frame.getLibraryId());

            originalPickPointIndex = frame.getPickPointIndex();

            // The stored index must be non-null and inside the frame's pick point list, so
            // computeRigging has to have run first.
            Point pickPoint = pickPoints.get(originalPickPointIndex);

            RealMatrix pickPointMatrix = GeoMath.createTranslate(pickPoint).multiply(setupTiltMatrix).multiply(frame.getRelativePositionMatrix());
            Point relativePickPoint = GeoMath.multiply(pickPointMatrix, new Point(0, 0, 0));

            double d = relativePickPoint.getX() - relativeCoG.getX();
            double h = relativePickPoint.getZ() - relativeCoG.getZ();
            // Degrees from the vertical: a pick point 1 unit along x and 1 unit above the centre
            // of gravity gives 45, one straight above gives 0.
            tiltAngle = Math.toDegrees(Math.atan2(d, h));

            LOGGER.trace("frame {} on setup {} snapping to pick point index {}. New tilt angle={}", frame.getName(), setup.getName(), originalPickPointIndex, tiltAngle);
        }
        // With several frames, the value from the last non-stack frame in the list is returned.
        return tiltAngle;
    }

    /**
     * Steps the first frame's pick point one hole toward the requested tilt and returns the
     * resulting tilt, or the current tilt when no neighbour lies in the requested direction.
     */
    public Double getAngleToSubsequentPickPoint(SpeakerSetup setup, double angle) {
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        Frame externalFrame = wrapper.getExternalFrame();

        if (externalFrame == null)
            return null;

        double tiltChangeEpsilon = 0.1;
        // Requests within 0.1 degrees of the current tilt are ignored; from a tilt of 2.0, a
        // request for 2.05 returns 2.0 unchanged.
        if (Math.abs(setup.getTilt() - angle) < tiltChangeEpsilon) {
            LOGGER.trace("Change in tilt below threshold of {} to action, returning existing tilt value of {}", tiltChangeEpsilon, setup.getTilt());
            return setup.getTilt();
        }

        // gather all frames into a list
        List<SingleFrame> frames = new ArrayList<>();
        if (externalFrame instanceof MultiFrame) {
            frames.addAll(((MultiFrame) externalFrame).getSubParts());
        } else {
            frames.add((SingleFrame) externalFrame);
        }

        Double tiltAngle = setup.getTilt();
        Double delta = angle - setup.getTilt();
        LOGGER.trace("Current tilt={}, new angle={} (delta {})", setup.getTilt(), angle, delta);

        RealMatrix setupTiltMatrix = GeoMath.createRotation(0, 0, 0, new Point(0, 0, 0));
        Point relativeCoG = GeoMath.multiply(setupTiltMatrix, setup.getCenterOfGravity());

        // only the first frame is considered
        SingleFrame frame = frames.get(0);
        // stack config has no pick points
        if (setup.getDeployment().getType() == Support.STACK) {
            frame.setPickPointIndex(null);
            LOGGER.error("Deployment type STACK should never request angle to subsequent Pick Point");
            return null;
        }

        List<Point> pickPoints = libraryService.getFramePickPoints(setup.getLibraryId(), frame.getLibraryId());

        Integer originalPickPointIndex = frame.getPickPointIndex();

        // The largest valid index is size minus one, so a frame with a single pick point gets no
        // neighbours and the current tilt is returned.
        List<Integer> nearestPickPointIndices = getNearestPickPointIndices(originalPickPointIndex, pickPoints.size() - 1);
        for (Integer index : nearestPickPointIndices) {
            Point pickPoint = pickPoints.get(index);

            RealMatrix pickPointMatrix = GeoMath.createTranslate(pickPoint).multiply(setupTiltMatrix).multiply(frame.getRelativePositionMatrix());
            Point relativePickPoint = GeoMath.multiply(pickPointMatrix, new Point(0, 0, 0));

            double d = relativePickPoint.getX() - relativeCoG.getX();
            double h = relativePickPoint.getZ() - relativeCoG.getZ();
            double proposedAngle = Math.toDegrees(Math.atan2(d, h));

            Double proposedDelta = proposedAngle - setup.getTilt();

            // if the proposed delta is in same direction as requested delta (positive/negative)
            if ((delta < 0) == (proposedDelta < 0)) {
                tiltAngle = proposedAngle;
                LOGGER.trace("frame {} on setup {} advancing from pick point index {} to {}. New tilt angle={}, delta={}", frame.getName(), setup.getName(), originalPickPointIndex, index, tiltAngle, proposedDelta);
                break;
            }
        }
        return tiltAngle;
    }

    /**
     * get both above and below index, in case we are at the edge of a hole range
     */
    private List<Integer> getNearestPickPointIndices(Integer index, Integer maxIndex) {
        List<Integer> nearestPickPointIndices = new ArrayList<>();

        // Index 0 with a maximum of 5 yields [1], index 5 yields [4], and index 3 yields [2, 4].
        if (index > 0) {
            nearestPickPointIndices.add(index - 1);
        }

        if (index < maxIndex) {
            nearestPickPointIndices.add(index + 1);
        }

        LOGGER.trace("Nearest Pick Point indices to {} (out of 0-{}): {}", index, maxIndex, nearestPickPointIndices);
        return nearestPickPointIndices;
    }

    /**
     * Stores the lowest world-space mesh vertex over all speakers as the setup's trim point, or
     * null when no speaker has both a mesh and an absolute position matrix.
     */
    private void computeTrimHeight(SpeakerSetup setup) {

        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);

        Point globalMinZ = null;

        for (AbstractSpeaker speaker : wrapper.getSpeakerFlatList()) {

            // Get the mesh (returns Pair<double[][], int[][]>)
            Pair<double[][], int[][]> mesh = libraryService.getMesh(setup.getLibraryId(), speaker);
            // Speakers without a library mesh are left out of the trim computation.
            if (mesh == null) continue;

            double[][] localVerts = mesh.getValue1();

            // Get the matrix locating the speaker
            RealMatrix matrix = speaker.getAbsolutePositionMatrix();
            // Speakers without an absolute position matrix are also left out.
            if (matrix == null) {
                continue;
            }

            // Transform all vertices into world space
            double[][] worldVerts = GeoMath.transformVertices(localVerts, matrix);

            // Find the lowest point
            Point minZ = GeoMath.findMinZVertex(worldVerts);

            // Equal heights keep the earlier speaker's vertex.
            if (globalMinZ == null || minZ.getZ() < globalMinZ.getZ()) {
                globalMinZ = minZ;
            }
        }

        setup.setTrimHeight(globalMinZ);
    }

    /**
     * Mass-weighted mean of each connectable's library centre of mass: masses 10 and 30 with
     * points at x=0 and x=4 give x = (0 + 120) / 40 = 3.
     */
    private Point computeRelativeCoG(SpeakerSetup setup) {

        double nominatorX = 0;
        double nominatorY = 0;
        double nominatorZ = 0;
        double totalWeight = 0;

        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);

        for (Connectable connectable : wrapper.getConnectibles()) {
            String inputRoutingId = null;
            if (connectable instanceof AbstractSpeaker) {
                inputRoutingId = ((AbstractSpeaker)connectable).getInputConfigId();
            }

            Point coMPoint = libraryService.getCenterOfMass(setup.getLibraryId(), connectable);
            RealMatrix coMMatrix = GeoMath.createTranslate(coMPoint).multiply(connectable.getRelativePositionMatrix());
            // Applying the combined matrix to the origin yields the centre-of-mass point that is
            // weighted by the device's mass.
            Point comPoint = GeoMath.multiply(coMMatrix, new Point(0,0,0));

            Double weight = libraryService.getMass(setup.getLibraryId(), connectable);

            double nominatorX1 = weight * comPoint.getX();
            double nominatorY1 = weight * comPoint.getY();
            double nominatorZ1 = weight * comPoint.getZ();

            nominatorX += nominatorX1;
            nominatorY += nominatorY1;
            nominatorZ += nominatorZ1;

            totalWeight += weight;
        }

        // With no connectables the total weight is zero and every coordinate comes out as NaN.
        return new Point(nominatorX / totalWeight, nominatorY / totalWeight, nominatorZ / totalWeight);
    }

    /**
     * For each frame, picks the pick point whose line to the tilted centre of gravity is closest
     * to the vertical and stores its index on the frame.
     */
    private void computePickPointIndex(SpeakerSetup setup) {
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        Frame externalFrame = wrapper.getExternalFrame();

        if (externalFrame == null)
            return;

        // gather all frames into a list
        List<SingleFrame> frames = new ArrayList<>();
        if (externalFrame instanceof MultiFrame) {
            frames.addAll(((MultiFrame) externalFrame).getSubParts());
        } else {
            frames.add((SingleFrame) externalFrame);
        }

        for (SingleFrame frame : frames) {
            double distance = -1;
            Double tiltAngle = null;
            Integer pickPointIndex = null;

            // stack config has no pick points
            if (setup.getDeployment().getType() == Support.STACK) {
                frame.setPickPointIndex(pickPointIndex);
                continue;
            }

            // Unlike the angle queries, this rotation uses the setup's current tilt, and it is
            // rebuilt for every frame.
            RealMatrix setupTiltMatrix = GeoMath.createRotation(0, setup.getTilt(), 0, new Point(0, 0, 0));
            Point relativeCoG = GeoMath.multiply(setupTiltMatrix, setup.getCenterOfGravity());
            List<Point> pickPoints = libraryService.getFramePickPoints(setup.getLibraryId(), frame.getLibraryId());

            for (int i = 0; i < pickPoints.size(); i++) {
                Point pickPoint = pickPoints.get(i);

                RealMatrix pickPointMatrix = GeoMath.createTranslate(pickPoint).multiply(frame.getRelativePositionMatrix()).multiply(setupTiltMatrix);
                Point relativePickPoint = GeoMath.multiply(pickPointMatrix, new Point(0, 0, 0));

                double d = relativePickPoint.getX() - relativeCoG.getX();
                double h = relativePickPoint.getZ() - relativeCoG.getZ();
                double angle = Math.toDegrees(Math.atan2(d, h));

                // The first pick point is always accepted through the null check; after that only
                // a strictly smaller absolute angle replaces it. Angles 12, -3 and 5 choose index
                // 1, and ties keep the earlier index.
                if (Math.abs(angle) < distance || pickPointIndex == null) {
                    distance = Math.abs(angle);
                    tiltAngle = angle;
                    pickPointIndex = i;
                }
            }

            frame.setPickPointIndex(pickPointIndex);
            LOGGER.trace("frame {} on setup {} set to pick point index {}. New tilt angle={}", frame, setup.getName(), frame.getPickPointIndex(), tiltAngle);

            // Runs after each non-stack frame and logs every frame's hole angles, but only when
            // speaker debugging is enabled.
            printPickHolesAngles(setup, frames);
        }
    }

    /**
     * Logs the centre of gravity and, for each frame, the angle to every pick point, using the
     * same zero-rotation matrix and matrix order as the angle queries.
     */
    private void printPickHolesAngles(SpeakerSetup setup, List<SingleFrame> frames) {
        if (!d3Config.isSpeakerDebug()) return;

        RealMatrix setupTiltMatrix = GeoMath.createRotation(0, 0, 0, new Point(0, 0, 0));
        Point relativeCoG = GeoMath.multiply(setupTiltMatrix, setup.getCenterOfGravity());
        LOGGER.debug("Relative CoG for {}: {}", setup.getName(),  relativeCoG);

        for (SingleFrame frame : frames) {
            LOGGER.debug("Angles between CoG of setup {} and pick points:", setup.getName());

            List<Point> pickPoints = libraryService.getFramePickPoints(setup.getLibraryId(), frame.getLibraryId());

            for (int i = 0; i < pickPoints.size(); i++) {
                Point pickPoint = pickPoints.get(i);

                RealMatrix pickPointMatrix = GeoMath.createTranslate(pickPoint).multiply(setupTiltMatrix).multiply(frame.getRelativePositionMatrix());
                Point relativePickPoint = GeoMath.multiply(pickPointMatrix, new Point(0, 0, 0));

                double d = relativePickPoint.getX() - relativeCoG.getX();
                double h = relativePickPoint.getZ() - relativeCoG.getZ();
                double angle = Math.toDegrees(Math.atan2(d, h));

                LOGGER.debug("Hole {} - {}", i, angle);
            }
        }

    }
}
