package com.evberen.d3.core.services.rigging.safety;

import com.evberen.d3.core.services.rigging.RiggingPose;
import com.evberen.d3.core.services.rigging.RiggingPoseService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.model.utils.GeoMath;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * Cumulative mass and cumulative centre of gravity along the line array.
 *
 * <p>Cabinets are ordered by box number. For each cabinet k:
 * <ul>
 *   <li>the cumulative mass is the sum of the masses of cabinet k and every
 *       cabinet after it;</li>
 *   <li>the cumulative centre of gravity is the mass-weighted mean of the
 *       absolute centres of mass of those same cabinets.</li>
 * </ul>
 */
public class CumulativeMassService {

    @Inject private DeviceLibraryService libraryService;
    @Inject private RiggingPoseService poseService;

    /**
     * Per cabinet, in box-number order: mass, absolute centre of mass and the
     * cumulative mass and cumulative centre of gravity of it and the cabinets below it.
     *
     * @param setup the design; may be {@code null}
     * @return cumulative table, or an empty list when there is nothing to lift
     */
    public List<CabinetMass> compute(SpeakerSetup setup) {
        // A null setup yields an empty table, so totalCabinetMass reports 0 rather than failing.
        if (setup == null) return List.of();
        var flat = new SpeakerSetupWrapper(setup).getSpeakerFlatList();
        var poses = poseService.computePoses(setup);
        // Either list being empty means nothing to lift; returning early keeps the divisions below
        // away from an empty array.
        if (flat.isEmpty() || poses.isEmpty()) return List.of();

        var inJigOrder = new ArrayList<>(poses);
        // Sorting a copy by box number sets the order that index 0 means the first box and the
        // last index the bottom; the pose list passed in is left unsorted.
        inJigOrder.sort(Comparator.comparingInt(RiggingPose::boxNumber));
        String systemId = setup.getLibraryId();

        int n = inJigOrder.size();
        double[] mass = new double[n];
        Point[] cogLocal = new Point[n];
        Point[] cogJigAxial = new Point[n];
        for (int i = 0; i < n; i++) {
            // cabinetIndex picks the speaker in the flat list, so it must be a valid index into
            // that list for every pose.
            AbstractSpeaker box = flat.get(inJigOrder.get(i).cabinetIndex());
            RealMatrix absolute = box.getAbsolutePositionMatrix();
            mass[i] = libraryService.getMass(systemId, box);
            cogLocal[i] = libraryService.getCenterOfMass(systemId, box);
            // The local centre of mass is carried into the shared frame, so the weighted mean
            // below combines points in one coordinate system.
            cogJigAxial[i] = GeoMath.multiply(absolute, cogLocal[i]);
        }

        List<CabinetMass> out = new ArrayList<>(n);
        double cumulativeMass = 0;
        double massX = 0, massY = 0, massZ = 0;
        // Accumulate from the last cabinet back so each entry carries its own mass plus everything below it.
        for (int i = n - 1; i >= 0; i--) {
            cumulativeMass += mass[i];
            massX += mass[i] * cogJigAxial[i].getX();
            massY += mass[i] * cogJigAxial[i].getY();
            massZ += mass[i] * cogJigAxial[i].getZ();
            // Dividing by the running mass gives a weighted mean; with masses 2 and 6 at x 0 and
            // 4, x is (0 + 24) / 8 = 3. A running mass of zero gives NaN.
            var cog = new Point(massX / cumulativeMass, massY / cumulativeMass, massZ / cumulativeMass);
            // Inserting at the front undoes the backward walk, so the output stays in box-number
            // order.
            out.add(0, new CabinetMass(inJigOrder.get(i).boxNumber(), mass[i], cogJigAxial[i], cumulativeMass, cog));
        }
        return out;
    }

    /** Total mass of the boxes being lifted (0 for an empty design). */
    public double totalCabinetMass(SpeakerSetup setup) {
        var table = compute(setup);
        // Entry 0 is the first box, whose cumulative mass already covers every cabinet.
        return table.isEmpty() ? 0 : table.get(0).massBelow();
    }
}
