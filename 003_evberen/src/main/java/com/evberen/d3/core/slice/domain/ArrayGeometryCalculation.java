/*
 * Builds one aiming line per cabinet in a 2D slice by casting a ray from each cabinet centre along
 * its direction and ending it at the first obstacle found. The ray is tested first against the
 * user section polygon, then against the slice section segments, and last against the model's
 * bounding box. Each line is tagged with the kind of obstacle that ended it. Both surface tests
 * keep the hit with the smallest ray parameter, so the nearest crossing wins. Centres and
 * directions are paired by list index.
 */
package com.evberen.d3.core.slice.domain;

import com.evberen.d3.model.project.venue.slice.d4.AimingLine;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.LineSegment2D;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;

import java.util.ArrayList;
import java.util.List;

public final class ArrayGeometryCalculation {
    private ArrayGeometryCalculation() {}

    public static List<AimingLine> recalculateAimingLines(
            D4SliceModel sliceModel,
            List<Position2D> cabinetCenters2D,
            List<double[]> cabinetDirections2D
    ) {
        // If either list is null or there are no centres, the result is an empty list rather than
        // null.
        if (cabinetCenters2D == null || cabinetDirections2D == null || cabinetCenters2D.isEmpty()) {
            return List.of();
        }

        List<AimingLine> result = new ArrayList<>();

        // Directions are read with the same index as centres, so the directions list must hold at
        // least as many entries as there are centres.
        for (int i = 0; i < cabinetCenters2D.size(); i++) {
            Position2D start = cabinetCenters2D.get(i);
            double[] dir = cabinetDirections2D.get(i);

            // Each direction array must have at least two entries: index 0 is the X component and
            // index 1 is the Z component.
            AimingLine line = buildAimingLine(i, start, dir[0], dir[1], sliceModel);

            if (line != null) {
                result.add(line);
            }
        }

        return result;
    }

    static AimingLine buildAimingLine(
            int cabinetIndex,
            Position2D start,
            double dirX,
            double dirZ,
            D4SliceModel sliceModel
    ) {
        // A user section takes priority; if the ray misses every one of its edges, the slice
        // section is tried next.
        if (sliceModel.getUserSection() != null) {
            Position2D end = rayUserSectionIntersection(
                    start.getX(), start.getZ(),
                    dirX, dirZ,
                    sliceModel.getUserSection()
            );

            if (end != null) {
                return new AimingLine(start, end, cabinetIndex, AimingLine.TerminationType.USER_SECTION);
            }
        }

        // getSliceSection() is dereferenced without a null check, so it must return a list,
        // possibly empty.
        if (!sliceModel.getSliceSection().isEmpty()) {
            Position2D end = raySliceSectionIntersection(
                    start.getX(), start.getZ(),
                    dirX, dirZ,
                    sliceModel.getSliceSection()
            );

            if (end != null) {
                return new AimingLine(start, end, cabinetIndex, AimingLine.TerminationType.SLICE_SECTION);
            }
        }

        // This is the last fallback, and its end point is not checked for null, so every cabinet
        // that reaches this point gets a line.
        Position2D end = GeometryUtils.rayBoxIntersection(
                start.getX(), start.getZ(),
                dirX, dirZ,
                sliceModel.getBoundingBox()
        );

        return new AimingLine(start, end, cabinetIndex, AimingLine.TerminationType.BOUNDING_BOX);
    }

    static Position2D rayUserSectionIntersection(
            double startX,
            double startZ,
            double dirX,
            double dirZ,
            UserSection userSection
    ) {
        // Starting at MAX_VALUE means the first finite hit replaces it; if no edge is hit, the
        // method returns null.
        double minT = Double.MAX_VALUE;
        Position2D closest = null;

        List<UserSectionVertex> vertices = userSection.getVertices();

        for (int i = 0; i < vertices.size(); i++) {
            UserSectionVertex v1 = vertices.get(i);
            // The modulo wraps the last vertex back to the first, which closes the polygon: with
            // four vertices, i = 3 pairs vertex 3 with vertex 0.
            UserSectionVertex v2 = vertices.get((i + 1) % vertices.size());

            GeometryUtils.IntersectionResult hit = GeometryUtils.raySegmentIntersection(
                    startX, startZ,
                    dirX, dirZ,
                    v1.getX(), v1.getZ(),
                    v2.getX(), v2.getZ()
            );

            // The strict less-than keeps the earlier edge on ties, for example when a ray passes
            // through a vertex shared by two edges at equal t.
            if (hit != null && hit.t() < minT) {
                minT = hit.t();
                closest = new Position2D(hit.x(), hit.z());
            }
        }

        return closest;
    }

    static Position2D raySliceSectionIntersection(
            double startX,
            double startZ,
            double dirX,
            double dirZ,
            List<LineSegment2D> sliceSection
    ) {
        double minT = Double.MAX_VALUE;
        Position2D closest = null;

        // The segments are tested independently, and unlike the polygon edges no closing edge is
        // added between the last and the first.
        for (LineSegment2D seg : sliceSection) {
            GeometryUtils.IntersectionResult hit = GeometryUtils.raySegmentIntersection(
                    startX, startZ,
                    dirX, dirZ,
                    seg.getStart().getX(), seg.getStart().getZ(),
                    seg.getEnd().getX(), seg.getEnd().getZ()
            );

            if (hit != null && hit.t() < minT) {
                minT = hit.t();
                closest = new Position2D(hit.x(), hit.z());
            }
        }

        return closest;
    }
}
