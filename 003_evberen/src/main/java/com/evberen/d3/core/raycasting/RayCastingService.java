package com.evberen.d3.core.raycasting;

import java.util.Arrays;

import javafx.geometry.Point3D;
import javafx.scene.shape.TriangleMesh;

/**
 * RayCastingService computes the intersections between rays and a TriangleMesh.
 */
public class RayCastingService {

    private static final double EPSILON = 1e-6;

    /**
     * Default Service Constructor
     */
    public RayCastingService() {
    }

    /**
     * Checks which of the passed rays are blocked by a face of the mesh that lies in front of the ray's own
     * intersection (or anywhere on the ray when it has no intersection).
     *
     * @param rays         - Array of rays
     * @param mesh         - Mesh the rays are cast against
     * @return - visibility flag per ray, false when a face of the mesh blocks it
     */
    public static boolean[] computeIntersections(Ray[] rays, TriangleMesh mesh) {

        boolean[] intersectedRays = new boolean[rays.length];
        // Every ray starts out visible and is only ever switched to blocked, so an empty ray array
        // returns an empty result and a mesh with no faces leaves every ray visible.
        Arrays.fill(intersectedRays, true);

        // Each face takes six ints in the faces list: a point index and a texture-coordinate index
        // for each of its three vertices.
        final int noFaces = mesh.getFaces().size() / 6;

        // Face i is read from offset i * 6, and i advances by one on each pass.
        for (int i = 0; i < noFaces; i = i + 1) {
            // Points are stored flat as x, y, z floats, so a point index is scaled by three; only
            // the even offsets within a face hold point indices.
            int v1_indx = mesh.getFaces().get(i * 6) * 3;
            Point3D v1 = new Point3D(mesh.getPoints().get(v1_indx), mesh.getPoints().get(v1_indx + 1), mesh.getPoints().get(v1_indx + 2));

            int v2_indx = mesh.getFaces().get(i * 6 + 2) * 3;
            Point3D v2 = new Point3D(mesh.getPoints().get(v2_indx), mesh.getPoints().get(v2_indx + 1), mesh.getPoints().get(v2_indx + 2));

            int v3_indx = mesh.getFaces().get(i * 6 + 4) * 3;
            Point3D v3 = new Point3D(mesh.getPoints().get(v3_indx), mesh.getPoints().get(v3_indx + 1), mesh.getPoints().get(v3_indx + 2));

            for (int j = 0; j < rays.length; j++) {
                Ray ray = rays[j];
                Intersection result = computeIntersection(ray.getOrigin(), ray.getDirection(), v1, v2, v3);
                if (result != null) {
                    // A ray is blocked when it has no intersection of its own, or when this hit is
                    // more than 0.1 closer than its own. The margin keeps a ray's own surface, hit
                    // again with rounding noise, from blocking it.
                    if (!ray.hasIntersection() || ray.getIntersection().getDistance() - result.getDistance() > 0.1) {
                        intersectedRays[j] = false;
                    }
                }
            }
        }
        return intersectedRays;
    }


    /**
     * Calculate an intersection of a ray and triangle (Möller–Trumbore).<br>
     * <br>
     * v1, v2, v3 triangle
     * P0 Ray origin, D Ray Direction
     * U = v2-v1, V = v3-v1 edges
     * <br>
     * P is the intersection point:<br>
     * 1 - P = v1 + αU + βV<br>
     * 2 - P = P0 + tD<br>
     * <br>
     * P is inside the triangle if and only if α + β <= 1, and α >= 0, β >= 0<br>
     * <br>
     * 3 - αU + βV - tD = P0 - v1 (composing 1 and 2), solved with Cramer's Rule.<br>
     *
     * @param orig the ray origin
     * @param dir  the ray direction
     * @param v1   the first point of the triangle
     * @param v2   the second point of the triangle
     * @param v3   the third point of the triangle
     * @return - the intersection, or null when the ray does not hit the triangle
     */
    public static Intersection computeIntersection(Point3D orig, Point3D dir, Point3D v1, Point3D v2, Point3D v3) {

        // E1
        Point3D E1 = v2.subtract(v1);

        // E2
        Point3D E2 = v3.subtract(v1);

        // P
        Point3D P = dir.crossProduct(E2);

        // determinant
        double det = E1.dotProduct(P);

        // A determinant close to zero means the ray is parallel to the triangle's plane
        if (det > -EPSILON && det < EPSILON) {
            // Dividing by a near-zero determinant would blow up u, v and t.
            return null;
        }
        // The reciprocal is computed once and reused for u, v and t.
        double fInvDet = 1.0 / det;
        Point3D T = orig.subtract(v1);

        // Calculate u and make sure 0 <= u <= 1
        double u = fInvDet * T.dotProduct(P);
        // u is the barycentric weight along E1; outside [0, 1] the hit lies outside the triangle.
        if (u < 0.0 || u > 1.0) {
            return null;
        }

        // Q
        Point3D Q = T.crossProduct(E1);

        // Calculate v and make sure u + v <= 1
        double v = fInvDet * dir.dotProduct(Q);
        // Together with u, this keeps the hit inside the triangle rather than the parallelogram
        // spanned by E1 and E2.
        if (v < 0.0 || u + v > 1.0) {
            return null;
        }

        // Calculate t, ray intersects tri
        double t = fInvDet * E2.dotProduct(Q);

        // Rejects hits behind the origin or at it. Example: origin (0,0,0), direction (0,0,2) and
        // a triangle in the plane z=4 give t=2 and the point (0,0,4).
        if (t > EPSILON) { //ray intersection

            // The point is origin + t·dir.
            Point3D intersPoint = dir.multiply(t).add(orig);
            return new Intersection(intersPoint, t);

        } else { // This means that there is a line intersection but not a ray intersection.
            return null;
        }
    }

}
