package com.evberen.d3.core.slice.domain;

import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.ReferencePosition;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;

/**
 * Calculates default reference positions and snaps them to slice section lines.
 *
 * <p>Default position is at the X midpoint of the section and 25% from the Z minimum edge.</p>
 */
public final class ReferencePositionSnapping {

    private ReferencePositionSnapping() {
    }

    /**
     * Calculates the default position for a reference point.
     * Default is X midpoint of the section and 25% from the Z minimum edge.
     *
     * @param userSection the user section to calculate from
     * @return the default position (or null if no section)
     */
    public static Position2D calculateDefaultPosition(UserSection userSection) {
        // An empty section has no bounds, so null is returned instead of a position built from
        // MAX_VALUE sentinels.
        if (userSection == null || userSection.getVertexCount() == 0) {
            return null;
        }

        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        for (UserSectionVertex v : userSection.getVertices()) {
            minX = Math.min(minX, v.getX());
            maxX = Math.max(maxX, v.getX());
            minZ = Math.min(minZ, v.getZ());
            maxZ = Math.max(maxZ, v.getZ());
        }

        double x = (minX + maxX) / 2.0;
        // Example: Z from 0 to 20 gives a default Z of 5, and X from -4 to 4 gives a default X of
        // 0.
        double z = minZ + (maxZ - minZ) * 0.25;

        return new Position2D(x, z);
    }

    /**
     * Snaps a position to the nearest section line and creates a reference point.
     *
     * @param x           x coordinate
     * @param z           z coordinate
     * @param userSection the user section
     * @return the snapped reference position
     */
    public static ReferencePosition snap(double x, double z, UserSection userSection) {
        // The caller must pass a non-null section; one with no vertices yields segment index -1
        // and the unmoved point.
        GeometryUtils.SnapResult result = GeometryUtils.snapToNearestSegment(x, z, userSection);
        return new ReferencePosition(result.x(), result.z(), result.segmentIndex());
    }

    /**
     * Re-snaps an existing reference point to the (possibly updated) section.
     * Useful when the section geometry changes and the reference point needs to track the new edge.
     *
     * @param referencePosition the existing reference point
     * @param userSection       the (possibly updated) section
     * @return the re-snapped reference point
     */
    public static ReferencePosition resnap(ReferencePosition referencePosition, UserSection userSection) {
        // A null input returns null rather than creating a new reference point.
        if (referencePosition == null || userSection == null) {
            return null;
        }

        return snap(referencePosition.getX(), referencePosition.getZ(), userSection);
    }
}
