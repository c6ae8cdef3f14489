package com.evberen.d3.core.services.rigging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Selects closed rings of edges that look like holes near pins, rather than outlines.
 * <br>
 * Rings are tested as connected groups of edges, by their bounding box, edge count,
 * aspect ratio, edge lengths and the distance of the nearest pin.
 */
final class HoleRings {

    /** Rings no larger than this fraction of the pin spacing are ignored. */
    private static final double MIN_SIZE = 0.20;

    /** Largest ratio of a ring's long side to its short side. */
    private static final double MAX_ASPECT = 1.33;

    /** Rings with more edges than this are not holes. */
    private static final int MAX_EDGES = 64;

    /** Furthest a pin may be from a ring's bounding box, as a fraction of the pin spacing. */
    private static final double PIN_REACH = 0.30;

    /** Longest edge of a ring, as a fraction of the ring's size. */
    private static final double MAX_EDGE = 0.60;

    /** Distance of the nearest pin from a ring's centre, as a fraction of the ring's size, to count as centred. */
    private static final double CENTRED = 0.15;

    /**
     * Selected edges, and per pin the centre of the nearest hole, or null when none.
     */
    static record Selection(List<int[]> edges, double[][] centres) {
    }

    private HoleRings() {
    }

    static List<int[]> select(double[][] points, int[][] edges, List<double[]> pins) {
        return find(points, edges, pins).edges();
    }

    /**
     * Selects the edges of hole rings and records, for each pin, the centre of its nearest hole.
     */
    static Selection find(double[][] points, int[][] edges, List<double[]> pins) {
        // Centres has one slot per pin; with fewer than two distinct pins the spacing is undefined
        // and nothing is selected.
        Selection found = new Selection(new ArrayList<>(), new double[pins.size()][]);
        double gap = minSpacing(pins);
        if (!Double.isFinite(gap) || gap <= 0) {
            return found;
        }
        for (List<int[]> ring : connectedGroups(points.length, edges)) {
            addIfHole(ring, points, pins, gap, found);
        }
        return found;
    }

    private static void addIfHole(List<int[]> ring, double[][] points, List<double[]> pins,
            double gap, Selection found) {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        double longest = 0;
        for (int[] edge : ring) {
            // Edge indices are 1-based; points[0] is vertex 1. Coordinates are read as (x, z).
            double[] a = points[edge[0] - 1];
            double[] b = points[edge[1] - 1];
            minX = Math.min(minX, Math.min(a[0], b[0]));
            maxX = Math.max(maxX, Math.max(a[0], b[0]));
            minZ = Math.min(minZ, Math.min(a[1], b[1]));
            maxZ = Math.max(maxZ, Math.max(a[1], b[1]));
            longest = Math.max(longest, length(a, b));
        }
        double width = maxX - minX;
        double height = maxZ - minZ;
        double size = Math.max(width, height);
        // A hole must be smaller than the pin spacing but over 20% of it, have at most 64 edges
        // and be near square, e.g. a gap of 10 admits sizes in (2, 10).
        if (size >= gap
                || size <= MIN_SIZE * gap
                || ring.size() > MAX_EDGES || Math.min(width, height) <= 0
                || Math.max(width, height) / Math.min(width, height) > MAX_ASPECT) {
            return;
        }

        double toBox = Double.MAX_VALUE;
        double toCentre = Double.MAX_VALUE;
        int nearest = -1;
        double cx = (minX + maxX) / 2;
        double cz = (minZ + maxZ) / 2;
        for (int i = 0; i < pins.size(); i++) {
            double[] pin = pins.get(i);
            // Distance from the pin to the nearest point of the bounding box; zero when the pin
            // lies inside it.
            double dx = Math.max(Math.max(minX - pin[0], 0), pin[0] - maxX);
            double dz = Math.max(Math.max(minZ - pin[1], 0), pin[1] - maxZ);
            toBox = Math.min(toBox, Math.hypot(dx, dz));
            double d = Math.hypot(pin[0] - cx, pin[1] - cz);
            if (d < toCentre) {
                toCentre = d;
                nearest = i;
            }
        }
        if (toBox > PIN_REACH * gap) {
            return;
        }
        // A ring of short edges is taken whole; otherwise a centred pin admits only its short edges.
        boolean ring0 = longest <= MAX_EDGE * size;
        // A ring with a long edge counts only when the nearest pin lies within 15% of the ring's
        // size from its centre.
        if (!ring0 && !(toCentre <= CENTRED * size)) {
            return;
        }
        for (int[] edge : ring) {
            if (ring0 || length(points[edge[0] - 1], points[edge[1] - 1]) <= MAX_EDGE * size) {
                found.edges().add(edge);
            }
        }
        double[] kept = found.centres()[nearest];
        double[] pin = pins.get(nearest);
        // Each pin keeps only the hole centre closest to it; a later, nearer ring replaces an
        // earlier one.
        if (kept == null || toCentre < Math.hypot(pin[0] - kept[0], pin[1] - kept[1])) {
            found.centres()[nearest] = new double[] { cx, cz };
        }
    }

    /**
     * Connected components of the edge graph, so each ring is tested on its own extent.
     */
    private static List<List<int[]>> connectedGroups(int vertexCount, int[][] edges) {
        // Union-find over vertices; edges with fewer than two indices are ignored.
        int[] parent = new int[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            parent[i] = i;
        }
        for (int[] edge : edges) {
            if (edge.length >= 2) {
                parent[root(parent, edge[0] - 1)] = root(parent, edge[1] - 1);
            }
        }
        Map<Integer, List<int[]>> groups = new HashMap<>();
        for (int[] edge : edges) {
            if (edge.length >= 2) {
                groups.computeIfAbsent(root(parent, edge[0] - 1), g -> new ArrayList<>()).add(edge);
            }
        }
        return new ArrayList<>(groups.values());
    }

    private static int root(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving keeps the trees shallow as rings are merged.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static double minSpacing(List<double[]> pins) {
        double gap = Double.MAX_VALUE;
        for (int i = 0; i < pins.size(); i++) {
            for (int j = i + 1; j < pins.size(); j++) {
                double d = length(pins.get(i), pins.get(j));
                if (d > 0) {
                    gap = Math.min(gap, d);
                }
            }
        }
        // NaN means no two pins lie apart, so find returns an empty selection.
        return gap == Double.MAX_VALUE ? Double.NaN : gap;
    }

    private static double length(double[] a, double[] b) {
        return Math.hypot(a[0] - b[0], a[1] - b[1]);
    }
}
