/*
 * Converts between 3D world coordinates and 2D slice coordinates, where a slice point is a
 * horizontal distance along a forward axis paired with a height. The turn-angle variants derive
 * the forward axis from an angle in the world X-Y plane and keep the height as absolute world Z in
 * both directions. As a result they round-trip only for points that lie in the slice plane. The
 * vector variants project onto the forward and up axes supplied by the caller and map back by
 * summing those axes. They are exact inverses only when those axes are orthonormal.
 */
package com.evberen.d3.core.slice.domain;

import com.evberen.d3.model.project.venue.slice.d4.Position2D;

public final class CoordinateProjection {
    private CoordinateProjection() {}

    public static Position2D projectToSlice(
            double worldX,
            double worldY,
            double worldZ,
            double originX,
            double originY,
            double originZ,
            double turnAngleDeg
    ) {
        double turnRad = Math.toRadians(turnAngleDeg);
        // A turn of 0 points along +X, while a turn of 90 gives forward (0, -1), so positive
        // angles turn toward -Y.
        double forwardX = Math.cos(turnRad);
        double forwardY = -Math.sin(turnRad);

        double dx = worldX - originX;
        double dy = worldY - originY;

        // This is a dot product with the forward axis; any offset perpendicular to the slice plane
        // is discarded and cannot be recovered by projectToWorld.
        double horizontal = dx * forwardX + dy * forwardY;
        // Height stays in absolute world coordinates; originZ is not applied.
        double vertical = worldZ;

        return new Position2D(horizontal, vertical);
    }

    public static Position2D projectToSlice(
            double worldX,
            double worldY,
            double worldZ,
            double originX,
            double originY,
            double originZ,
            double forwardX,
            double forwardY,
            double forwardZ,
            double upX,
            double upY,
            double upZ
    ) {
        double dx = worldX - originX;
        double dy = worldY - originY;
        double dz = worldZ - originZ;

        // The axes are not normalised, so axes of length 2 double both outputs.
        double horizontal = dx * forwardX + dy * forwardY + dz * forwardZ;
        double vertical = dx * upX + dy * upY + dz * upZ;

        return new Position2D(horizontal, vertical);
    }

    public static double[] projectToWorld(
            double sliceX,
            double sliceZ,
            double originX,
            double originY,
            double originZ,
            double turnAngleDeg
    ) {
        double turnRad = Math.toRadians(turnAngleDeg);
        double forwardX = Math.cos(turnRad);
        double forwardY = -Math.sin(turnRad);

        return new double[] {
                originX + sliceX * forwardX,
                originY + sliceX * forwardY,
                sliceZ
        };
    }

    public static double[] projectToWorld(
            double sliceX,
            double sliceZ,
            double originX,
            double originY,
            double originZ,
            double forwardX,
            double forwardY,
            double forwardZ,
            double upX,
            double upY,
            double upZ
    ) {
        // Example: forward (1,0,0), up (0,0,1), origin (10,0,2) and slice point (3,4) give the
        // world point (13,0,6).
        return new double[] {
                originX + sliceX * forwardX + sliceZ * upX,
                originY + sliceX * forwardY + sliceZ * upY,
                originZ + sliceX * forwardZ + sliceZ * upZ
        };
    }
}
