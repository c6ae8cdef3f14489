package com.evberen.common.speaker.library.legacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feature-edge detection for a triangle mesh.
 *
 * <p>An edge is a feature edge when it is a hard boundary (borders a single face) or a sharp
 * crease (joins two faces whose normals meet at or beyond a threshold angle). Vertices are
 * welded by position first, so that corners split into several vertex indices still count
 * as one shared edge and a crease angle can be measured across them.
 */
final class FeatureEdges {

    /** Positional weld resolution. */
    private static final double WELD_TOLERANCE = 1e-5;

    private FeatureEdges() {}

    /**
     * @param vertices        position per vertex, 3 components each
     * @param triangles       1-based vertex indices per triangle, 3 per triangle
     * @param creaseAngleDeg  edges joining two faces whose normals diverge by at least this
     *                        angle count as feature edges; flatter pairs are dropped.
     *                        Hard boundary edges (a single adjacent face) are always kept.
     * @return {@code [edgeCount][2]} feature-edge vertex index pairs (1-based). Order follows
     * a {@code HashMap} walk and is not defined
     */
    static int[][] extract(double[][] vertices, List<int[]> triangles, double creaseAngleDeg) {
        // Welded index is the lowest original index sharing the cell, so welded ids stay within
        // 0..vertices.length-1 and fit in 32 bits for the key.
        int[] weld = weldByPosition(vertices);
        // Cosine falls as the angle grows, so "diverge by at least" becomes dot < cosThreshold;
        // e.g. 30 degrees gives about 0.866.
        double cosThreshold = Math.cos(Math.toRadians(creaseAngleDeg));

        // Undirected welded edge (encoded lo<<32|hi) -> its adjacent faces' normals and
        // one representative un-welded vertex pair (kept for the emitted edge).
        Map<Long, EdgeFaces> edges = new HashMap<>();
        for (int[] t : triangles) {
            double[] normal = unitNormal(vertices[t[0] - 1], vertices[t[1] - 1], vertices[t[2] - 1]);
            // Zero-area faces contribute no normal and so never make an edge a boundary or a
            // crease.
            if (normal == null) {
                continue;
            }
            for (int k = 0; k < 3; k++) {
                int a = t[k];
                int b = t[(k + 1) % 3];
                int wa = weld[a - 1];
                int wb = weld[b - 1];
                if (wa == wb) {
                    continue; // degenerate after welding
                }
                // Ordering lo/hi makes both directions of an edge map to one key; ids are
                // non-negative, so the shift never mixes sign bits.
                long key = wa < wb ? (((long) wa) << 32) | wb : (((long) wb) << 32) | wa;
                // The first triangle to touch an edge fixes the emitted un-welded pair; later
                // faces only add normals.
                edges.computeIfAbsent(key, x -> new EdgeFaces(a, b)).normals.add(normal);
            }
        }

        List<int[]> kept = new ArrayList<>();
        for (EdgeFaces e : edges.values()) {
            // 1 adjacent face: hard boundary, always a feature. 3+: non-manifold
            // junction, always a feature. 2: crease when the normals diverge enough.
            if (e.normals.size() == 2
                    && !(dot(e.normals.get(0), e.normals.get(1)) < cosThreshold)) {
                continue;
            }
            kept.add(new int[]{e.a, e.b});
        }
        return kept.toArray(new int[0][]);
    }

    /** Welds vertices whose positions fall in the same {@link #WELD_TOLERANCE} cell. */
    private static int[] weldByPosition(double[][] vertices) {
        int[] weld = new int[vertices.length];
        Map<String, Integer> firstAt = new HashMap<>();
        for (int i = 0; i < vertices.length; i++) {
            double[] v = vertices[i];
            // Rounding to a grid cell means two points within tolerance can still straddle a cell
            // boundary and stay unwelded.
            String key = Math.round(v[0] / WELD_TOLERANCE) + ":"
                    + Math.round(v[1] / WELD_TOLERANCE) + ":"
                    + Math.round(v[2] / WELD_TOLERANCE);
            // putIfAbsent returns the earlier index, so every later duplicate points at the first
            // occurrence, never at a chain.
            Integer first = firstAt.putIfAbsent(key, i);
            weld[i] = first != null ? first : i;
        }
        return weld;
    }

    /** Unit normal of a triangle, or {@code null} when degenerate (zero area). */
    private static double[] unitNormal(double[] a, double[] b, double[] c) {
        double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        double nx = uy * vz - uz * vy;
        double ny = uz * vx - ux * vz;
        double nz = ux * vy - uy * vx;
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Compared against the squared-scale cross product length, so very small but valid
        // triangles are also skipped.
        if (len < 1e-18) {
            return null;
        }
        return new double[]{nx / len, ny / len, nz / len};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** Adjacent-face normals of one welded edge plus a representative un-welded vertex pair. */
    private static final class EdgeFaces {
        final int a;
        final int b;
        /**
         * Capacity 2 matches the manifold case of two faces per edge.
         */
        final List<double[]> normals = new ArrayList<>(2);

        EdgeFaces(int a, int b) {
            this.a = a;
            this.b = b;
        }
    }
}
