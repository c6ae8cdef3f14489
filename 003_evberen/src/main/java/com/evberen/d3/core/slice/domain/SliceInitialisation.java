/*
 * Builds the starting state of a slice: a vertical section plane through the array position turned
 * by turnDeg, the 2D outline where venue faces cut that plane, the projected source position, a
 * padded bounding box, and a first user vertex on the nearest surface below the source. initialise
 * drives the whole flow, and its intersection result feeds both computeBoundingBox and
 * calculateInitialUserVertex. The box has to be computed before the vertex, because the vertex's
 * fallback reads the box's minZ. The class holds no state, and every call returns a fresh
 * InitResult.
 */
package com.evberen.d3.core.slice.domain;

import com.evberen.d3.model.project.venue.slice.d4.AimingLine;
import com.evberen.d3.model.project.venue.slice.d4.ArrayGeometry2D;
import com.evberen.d3.model.project.venue.slice.d4.BoundingBox;
import com.evberen.d3.model.project.venue.slice.d4.LineSegment2D;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.SectionPlane;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;

import java.util.List;

/**
 * Deterministic initialisation for a reset/new slice from array position and venue faces.
 */
public final class SliceInitialisation {

    private SliceInitialisation() {
        // Stateless utility.
    }

    /**
     * Snapshot of initialisation outputs derived from the supplied array state.
     */
    public record InitResult(
            SectionPlane sectionPlane,
            BoundingBox boundingBox,
            List<LineSegment2D> sliceSection,
            Position2D sourcePosition,
            Position2D sliceOrigin,
            Position2D initialUserVertex,
            ArrayGeometry2D arrayGeometry2D,
            List<AimingLine> aimingLines
    ) {}

    /**
     * Initialises a slice from an array position/turn and venue faces.
     */
    public static InitResult initialise(
            double arrayX,
            double arrayY,
            double arrayZ,
            double turnDeg,
            List<SlicePlaneIntersection.VenueFace3D> faces,
            double rearMargin,
            double topMargin
    ) {
        double turnRad = Math.toRadians(turnDeg);

        SectionPlane plane = new SectionPlane();
        plane.setOriginX(arrayX);
        plane.setOriginY(arrayY);
        plane.setOriginZ(arrayZ);
        // Forward is the horizontal unit vector (cos t, -sin t, 0) and up is world z, so the plane
        // is always vertical; for a turnDeg of 90, forward is (0, -1, 0).
        plane.setForwardX(Math.cos(turnRad));
        plane.setForwardY(-Math.sin(turnRad));
        plane.setForwardZ(0.0);
        plane.setUpX(0.0);
        plane.setUpY(0.0);
        plane.setUpZ(1.0);

        // The plane point is passed with z 0 rather than arrayZ; because the normal derived from
        // these vectors has no z component the plane is the same, but slice z values are then
        // measured from height 0 instead of from the array.
        List<LineSegment2D> sliceSection = SlicePlaneIntersection.computeIntersections(
                faces,
                plane.getForwardX(),
                plane.getForwardY(),
                plane.getForwardZ(),
                plane.getUpX(),
                plane.getUpY(),
                plane.getUpZ(),
                arrayX,
                arrayY,
                0.0
        );

        Position2D sourcePosition = CoordinateProjection.projectToSlice(
                arrayX,
                arrayY,
                arrayZ,
                arrayX,
                arrayY,
                0.0,
                turnDeg
        );
        // The slice origin keeps the source's horizontal coordinate but sits at height 0.
        Position2D sliceOrigin = new Position2D(sourcePosition.getX(), 0.0);

        // The box must exist before the initial vertex, because the vertex falls back to the box's
        // minZ.
        BoundingBox boundingBox = computeBoundingBox(sliceSection, sourcePosition, rearMargin, topMargin);
        Position2D initialUserVertex = calculateInitialUserVertex(sourcePosition, sliceSection, boundingBox);

        // Array geometry and aiming lines start empty; List.of() is immutable, so callers must
        // replace that list rather than add to it.
        return new InitResult(
                plane,
                boundingBox,
                sliceSection,
                sourcePosition,
                sliceOrigin,
                initialUserVertex,
                new ArrayGeometry2D(),
                List.of()
        );
    }

    /**
     * Computes default coverage extents from a user-section base edge.
     */
    public static Position2D[] bootstrapCoverageExtentPositions(UserSection userSection) {
        return CoverageExtentResolution.calculateExtentPositionsFromBase(userSection);
    }

    /**
     * Calculates the first user vertex from geometry (directly below source when possible).
     */
    public static Position2D calculateInitialUserVertex(
            Position2D sourcePosition,
            List<LineSegment2D> sliceSection,
            BoundingBox boundingBox
    ) {
        double sx = sourcePosition.getX();
        double sz = sourcePosition.getZ();

        // With no section geometry there is nothing to land on, so the vertex drops to the box
        // floor, or to 0 when no box is given.
        if (sliceSection == null || sliceSection.isEmpty()) {
            double fallbackZ = (boundingBox != null) ? boundingBox.getMinZ() : 0.0;
            return new Position2D(sx, fallbackZ);
        }

        // Tracks the highest surface strictly below the source; NEGATIVE_INFINITY marks that none
        // has been found yet.
        double bestZ = Double.NEGATIVE_INFINITY;
        for (LineSegment2D seg : sliceSection) {
            double x1 = seg.getStart().getX();
            double z1 = seg.getStart().getZ();
            double x2 = seg.getEnd().getX();
            double z2 = seg.getEnd().getZ();

            double minX = Math.min(x1, x2);
            double maxX = Math.max(x1, x2);
            // Only segments spanning the source's x are considered; endpoints count, so a segment
            // ending exactly at sx still qualifies.
            if (sx < minX || sx > maxX) {
                continue;
            }

            // A vertical segment would divide by nearly zero, so its midpoint height is used
            // instead.
            double t = (Math.abs(x2 - x1) < 1e-12) ? 0.5 : ((sx - x1) / (x2 - x1));
            double zAtSx = z1 + t * (z2 - z1);

            // Example: a source at z 10 above a floor at z 0 and a balcony at z 6, both covering
            // sx, with a ceiling at z 12. The ceiling fails zAtSx < sz, and 6 beats 0, so the
            // vertex lands at z 6.
            if (zAtSx < sz && zAtSx > bestZ) {
                bestZ = zAtSx;
            }
        }

        if (bestZ > Double.NEGATIVE_INFINITY) {
            return new Position2D(sx, bestZ);
        }

        // Reached when segments exist but none of them lies below the source at its x.
        double fallbackZ = (boundingBox != null) ? boundingBox.getMinZ() : 0.0;
        return new Position2D(sx, fallbackZ);
    }

    /**
     * Grows a box around the source and every segment endpoint, then pads it; sliceSection must be
     * non-null, which holds for the list computeIntersections returns.
     */
    private static BoundingBox computeBoundingBox(
            List<LineSegment2D> sliceSection,
            Position2D sourcePosition,
            double rearMargin,
            double topMargin
    ) {
        double minX = sourcePosition.getX();
        double maxX = sourcePosition.getX();
        // minZ starts at 0 and maxZ at the source height, so the box always includes height 0 and
        // the source, even if no segment reaches them.
        double minZ = 0.0;
        double maxZ = sourcePosition.getZ();

        for (LineSegment2D seg : sliceSection) {
            minX = Math.min(minX, Math.min(seg.getStart().getX(), seg.getEnd().getX()));
            maxX = Math.max(maxX, Math.max(seg.getStart().getX(), seg.getEnd().getX()));
            minZ = Math.min(minZ, Math.min(seg.getStart().getZ(), seg.getEnd().getZ()));
            maxZ = Math.max(maxZ, Math.max(seg.getStart().getZ(), seg.getEnd().getZ()));
        }

        // The rear side is padded by rearMargin, the front by a fixed 50.0, the top by topMargin,
        // and the bottom not at all.
        minX = minX - rearMargin;
        maxX = maxX + 50.0;
        minZ = minZ - 0.0;
        maxZ = maxZ + topMargin;

        return new BoundingBox(minX, maxX, minZ, maxZ);
    }
}
