package com.evberen.d3.core.slice.domain;

import com.evberen.d3.model.project.venue.slice.d4.LineSegment2D;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;

import java.util.ArrayList;
import java.util.List;

public final class SlicePlaneIntersection {

    private SlicePlaneIntersection() {
        // Stateless utility class.
    }

    /**
     * A venue face represented as a polygon of 3D vertices.
     */
    public record VenueFace3D(double[][] vertices, String faceId) {
        /**
         * @param vertices Array of {x, y, z} vertex coordinates.
         * @param faceId   Identifier for the face (wall, floor, stage, etc.).
         */
    }

    /**
     * Computes slice section intersections from {@code 3D} venue faces and slice plane.
     *
     * @param faces           {@code List} of venue faces to intersect.
     * @param forwardX In-plane forward vector x component.
     * @param forwardY In-plane forward vector y component.
     * @param forwardZ In-plane forward vector z component.
     * @param upX In-plane up vector x component.
     * @param upY In-plane up vector y component.
     * @param upZ In-plane up vector z component.
     * @param planeOriginX Plane point x.
     * @param planeOriginY Plane point y.
     * @param planeOriginZ Plane point z.
     * @return {@code List<LineSegment2D>} in slice 2D coordinates.
     */
    public static List<LineSegment2D> computeIntersections(
            List<VenueFace3D> faces,
            double forwardX, double forwardY, double forwardZ,
            double upX, double upY, double upZ,
            double planeOriginX, double planeOriginY, double planeOriginZ
    ) {
        // Normal = forward × up. For forward (1,0,0) and up (0,0,1) this gives (0,-1,0).
        double normalX = forwardY * upZ - forwardZ * upY;
        double normalY = forwardZ * upX - forwardX * upZ;
        double normalZ = forwardX * upY - forwardY * upX;

        // Plane equation n·p = d; points with n·p - d of opposite sign lie on opposite sides.
        double planeD = normalX * planeOriginX + normalY * planeOriginY + normalZ * planeOriginZ;

        List<LineSegment2D> result = new ArrayList<>();

        for (VenueFace3D face : faces) {
            List<double[]> intersectionPoints = intersectPolygonWithPlane(
                    face.vertices(), normalX, normalY, normalZ, planeD
            );

            // A face touching the plane at a single point yields no segment.
            if (intersectionPoints.size() >= 2) {
                List<Position2D> projected = new ArrayList<>();
                for (double[] pt : intersectionPoints) {
                    double dx = pt[0] - planeOriginX;
                    double dy = pt[1] - planeOriginY;
                    double dz = pt[2] - planeOriginZ;
                    // Coordinates are the offset from the plane origin dotted with forward
                    // (horizontal) and up (height), so the result is in slice 2D units without
                    // scaling only when both vectors are unit length.
                    double h = dx * forwardX + dy * forwardY + dz * forwardZ;
                    double v = dx * upX + dy * upY + dz * upZ;
                    projected.add(new Position2D(h, v));
                }

                // Pair consecutive points into segments; a trailing odd point is dropped.
                for (int i = 0; i < projected.size() - 1; i += 2) {
                    result.add(new LineSegment2D(
                            projected.get(i),
                            projected.get(i + 1),
                            face.faceId()
                    ));
                }
            }
        }

        return result;
    }

    /**
     * Intersection of convex polygon with plane.
     *
     * @return List of intersection points as {x, y, z} arrays.
     */
    static List<double[]> intersectPolygonWithPlane(
            double[][] vertices,
            double nx, double ny, double nz, double d
    ) {
        List<double[]> points = new ArrayList<>();
        int n = vertices.length;

        for (int i = 0; i < n; i++) {
            double[] a = vertices[i];
            // The modulo closes the polygon by pairing the last vertex with the first.
            double[] b = vertices[(i + 1) % n];

            double da = nx * a[0] + ny * a[1] + nz * a[2] - d;
            double db = nx * b[0] + ny * b[1] + nz * b[2] - d;

            // Edge crosses plane when endpoint signs differ.
            if ((da >= 0 && db < 0) || (da < 0 && db >= 0)) {
                // da and db differ in sign here, so da - db is never zero. Example: da=2, db=-6
                // gives t=0.25.
                double t = da / (da - db);
                double ix = a[0] + t * (b[0] - a[0]);
                double iy = a[1] + t * (b[1] - a[1]);
                double iz = a[2] + t * (b[2] - a[2]);
                points.add(new double[]{ix, iy, iz});
            }
        }

        return points;
    }

}
