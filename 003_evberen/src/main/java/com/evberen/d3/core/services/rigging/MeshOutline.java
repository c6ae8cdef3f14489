/*
 * Computes the outer boundary of a triangle mesh in the x/z plane. outerLoops turns each
 * non-degenerate triangle into an Area, and union merges these into one region. loopsOf walks the
 * region's path into point loops, and dropEnclosed discards loops whose mean point lies inside a
 * larger loop, such as hole boundaries. Triangle corners are 1-based indices into points.
 */
package com.evberen.d3.core.services.rigging;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * The outer boundary of a set of triangles.
 */
final class MeshOutline {

    /** Triangles with a smaller doubled area are degenerate and skipped. */
    private static final double MIN_TWICE_AREA = 1.0e-10;

    private MeshOutline() {
    }

    /**
     * Outline loops of the region the triangles cover, in mesh coordinates, without loops
     * enclosed by a larger one.
     */
    static List<double[][]> outerLoops(double[][] points, int[][] triangles) {
        List<Area> faces = new ArrayList<>(triangles.length);
        for (int[] t : triangles) {
            if (t.length < 3) {
                continue;
            }
            double[] a = points[t[0] - 1];
            double[] b = points[t[1] - 1];
            double[] c = points[t[2] - 1];
            // This is the cross product of a→b and a→c. For a(0,0), b(1,0), c(0,1) it is 1, and it
            // is 0 for collinear corners.
            double twiceArea = (b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1]);
            if (Math.abs(twiceArea) < MIN_TWICE_AREA) {
                continue;
            }
            Path2D.Double path = new Path2D.Double();
            path.moveTo(a[0], a[1]);
            path.lineTo(b[0], b[1]);
            path.lineTo(c[0], c[1]);
            path.closePath();
            faces.add(new Area(path));
        }
        // Unite in a balanced tree rather than one face at a time.
        return dropEnclosed(loopsOf(union(faces)));
    }

    /**
     * Merges neighbours pairwise each round, so five areas become three, then two, then one. The
     * left Area of each pair is changed in place and reused, which modifies the caller's Areas. An
     * empty list yields an empty Area.
     */
    private static Area union(List<Area> faces) {
        if (faces.isEmpty()) {
            return new Area();
        }
        List<Area> current = faces;
        while (current.size() > 1) {
            List<Area> next = new ArrayList<>((current.size() + 1) / 2);
            for (int i = 0; i < current.size(); i += 2) {
                Area a = current.get(i);
                if (i + 1 < current.size()) {
                    a.add(current.get(i + 1));
                }
                next.add(a);
            }
            current = next;
        }
        return current.get(0);
    }

    private static List<double[][]> loopsOf(Area region) {
        List<double[][]> loops = new ArrayList<>();
        List<double[]> current = new ArrayList<>();
        double[] segment = new double[6];
        PathIterator it = region.getPathIterator(null);
        while (!it.isDone()) {
            // A move starts a loop and a close ends it. The list is reset after a close so that
            // the next move's addLoop does not add the same loop again.
            switch (it.currentSegment(segment)) {
                case PathIterator.SEG_MOVETO -> {
                    addLoop(loops, current);
                    current = new ArrayList<>();
                    current.add(new double[] { segment[0], segment[1] });
                }
                case PathIterator.SEG_LINETO -> current.add(new double[] { segment[0], segment[1] });
                case PathIterator.SEG_CLOSE -> {
                    addLoop(loops, current);
                    current = new ArrayList<>();
                }
                default -> {
                    // curves are ignored
                }
            }
            it.next();
        }
        // Keeps a trailing loop that was never closed.
        addLoop(loops, current);
        return loops;
    }

    private static void addLoop(List<double[][]> loops, List<double[]> loop) {
        // Fewer than three points enclose no area. This check also guarantees that pathOf always
        // has a first point.
        if (loop.size() >= 3) {
            loops.add(loop.toArray(new double[0][]));
        }
    }

    /**
     * Drops loops whose mean point lies inside a larger loop.
     */
    private static List<double[][]> dropEnclosed(List<double[][]> loops) {
        List<double[][]> result = new ArrayList<>();
        double[] areas = new double[loops.size()];
        Path2D.Double[] paths = new Path2D.Double[loops.size()];
        for (int i = 0; i < loops.size(); i++) {
            areas[i] = Math.abs(signedArea(loops.get(i)));
            paths[i] = pathOf(loops.get(i));
        }
        for (int i = 0; i < loops.size(); i++) {
            double[] m = mean(loops.get(i));
            boolean enclosed = false;
            for (int j = 0; j < loops.size() && !enclosed; j++) {
                // The enclosing loop must have strictly larger area, so two loops of equal area
                // never drop each other.
                enclosed = j != i && areas[j] > areas[i] && paths[j].contains(m[0], m[1]);
            }
            if (!enclosed) {
                result.add(loops.get(i));
            }
        }
        return result;
    }

    /** Shoelace formula, signed. */
    static double signedArea(double[][] loop) {
        // For the unit square (0,0),(1,0),(1,1),(0,1) the terms are 0, 1, 1, 0, giving area 1. The
        // sign follows the winding, and dropEnclosed uses the absolute value.
        double sum = 0;
        for (int i = 0; i < loop.length; i++) {
            double[] p = loop[i];
            double[] q = loop[(i + 1) % loop.length];
            sum += p[0] * q[1] - q[0] * p[1];
        }
        return sum / 2;
    }

    private static double[] mean(double[][] loop) {
        double x = 0;
        double z = 0;
        for (double[] p : loop) {
            x += p[0];
            z += p[1];
        }
        return new double[] { x / loop.length, z / loop.length };
    }

    private static Path2D.Double pathOf(double[][] loop) {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(loop[0][0], loop[0][1]);
        for (int i = 1; i < loop.length; i++) {
            path.lineTo(loop[i][0], loop[i][1]);
        }
        path.closePath();
        return path;
    }
}
