// Stand-in for the geometry work of the SketchUp C SDK (behind org.bytedeco.javacpp.sketchup): face
// validation, face area, triangulation of a face with holes by ear clipping, and the model repairs
// run after loading (dropping invalid faces and holes, merging coplanar faces). Lengths are inches.
package org.bytedeco.javacpp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bytedeco.javacpp.SketchupEntities.Definition;
import org.bytedeco.javacpp.SketchupEntities.Entities;
import org.bytedeco.javacpp.SketchupEntities.Face;
import org.bytedeco.javacpp.SketchupEntities.Group;
import org.bytedeco.javacpp.SketchupEntities.Loop;
import org.bytedeco.javacpp.SketchupEntities.Mesh;
import org.bytedeco.javacpp.SketchupEntities.Model;

/**
 * Planar polygon geometry on flat x,y,z arrays. Result codes are those of the SDK.
 */
final class SketchupGeometry {

    /** Points closer than this are the same point; points farther than this off a plane are not on it. */
    static final double TOLERANCE = 1.0e-3;

    private SketchupGeometry() {
    }

    /** The Newell normal of a closed loop: its length is twice the loop's area. */
    static double[] newell(double[] p) {
        int n = p.length / 3;
        double[] normal = new double[3];
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            normal[0] += (p[3 * i + 1] - p[3 * j + 1]) * (p[3 * i + 2] + p[3 * j + 2]);
            normal[1] += (p[3 * i + 2] - p[3 * j + 2]) * (p[3 * i] + p[3 * j]);
            normal[2] += (p[3 * i] - p[3 * j]) * (p[3 * i + 1] + p[3 * j + 1]);
        }
        return normal;
    }

    private static double length(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    private static double[] unit(double[] v) {
        double len = length(v);
        return new double[] {v[0] / len, v[1] / len, v[2] / len};
    }

    private static double distance(double[] p, int i, double[] q, int j) {
        return Math.sqrt(Math.pow(p[3 * i] - q[3 * j], 2) + Math.pow(p[3 * i + 1] - q[3 * j + 1], 2)
                + Math.pow(p[3 * i + 2] - q[3 * j + 2], 2));
    }

    /** Distance of point i of p from the plane through point 0 of o with unit normal n. */
    private static double offPlane(double[] p, int i, double[] o, double[] n) {
        return Math.abs((p[3 * i] - o[0]) * n[0] + (p[3 * i + 1] - o[1]) * n[1] + (p[3 * i + 2] - o[2]) * n[2]);
    }

    /**
     * Checks a loop as SUFaceCreateSimple does: fewer than 3 points or a non-finite coordinate give
     * SU_ERROR_OUT_OF_RANGE; duplicate points, collinear points, a zero area or points off one plane give
     * SU_ERROR_GENERIC.
     */
    static int checkLoop(double[] p) {
        int n = p.length / 3;
        if (n < 3) {
            return sketchup.SU_ERROR_OUT_OF_RANGE;
        }
        for (double c : p) {
            if (!Double.isFinite(c)) {
                return sketchup.SU_ERROR_OUT_OF_RANGE;
            }
        }
        int far = 0;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (distance(p, i, p, j) < TOLERANCE) {
                    return sketchup.SU_ERROR_GENERIC;
                }
            }
            far = distance(p, i, p, 0) > distance(p, far, p, 0) ? i : far;
        }
        // Collinear: every point lies within the tolerance of the line from point 0 to the farthest point.
        double[] dir = unit(new double[] {p[3 * far] - p[0], p[3 * far + 1] - p[1], p[3 * far + 2] - p[2]});
        double maxOff = 0;
        for (int i = 0; i < n; i++) {
            double[] d = {p[3 * i] - p[0], p[3 * i + 1] - p[1], p[3 * i + 2] - p[2]};
            double along = d[0] * dir[0] + d[1] * dir[1] + d[2] * dir[2];
            maxOff = Math.max(maxOff, length(new double[] {d[0] - along * dir[0], d[1] - along * dir[1],
                    d[2] - along * dir[2]}));
        }
        double[] normal = newell(p);
        if (maxOff < TOLERANCE || length(normal) < TOLERANCE * TOLERANCE) {
            return sketchup.SU_ERROR_GENERIC;
        }
        double[] centroid = new double[3];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 3; k++) {
                centroid[k] += p[3 * i + k] / n;
            }
        }
        double[] unitNormal = unit(normal);
        for (int i = 0; i < n; i++) {
            if (offPlane(p, i, centroid, unitNormal) > TOLERANCE) {
                return sketchup.SU_ERROR_GENERIC;
            }
        }
        return sketchup.SU_ERROR_NONE;
    }

    /**
     * Checks a hole for a face: a valid loop on the face's plane, strictly inside the outer loop, crossing
     * no other loop and neither inside nor around an existing hole.
     */
    static int checkHole(Face face, double[] hole) {
        int code = checkLoop(hole);
        if (code != sketchup.SU_ERROR_NONE) {
            return code;
        }
        double[] outer = face.outer.points();
        double[] n = unit(newell(outer));
        for (int i = 0; i < hole.length / 3; i++) {
            if (offPlane(hole, i, outer, n) > TOLERANCE) {
                return sketchup.SU_ERROR_GENERIC;
            }
        }
        double[][] basis = basis(n);
        double[][] outer2 = project(outer, basis);
        double[][] hole2 = project(hole, basis);
        for (double[] q : hole2) {
            if (!inside(q, outer2)) {
                return sketchup.SU_ERROR_GENERIC;
            }
        }
        List<double[][]> others = new ArrayList<>();
        others.add(outer2);
        for (Loop loop : face.inner) {
            double[][] other = project(loop.points(), basis);
            if (inside(other[0], hole2) || inside(hole2[0], other)) {
                return sketchup.SU_ERROR_GENERIC;
            }
            others.add(other);
        }
        double eps = epsilon(outer2);
        for (double[][] other : others) {
            for (int i = 0; i < hole2.length; i++) {
                for (int j = 0; j < other.length; j++) {
                    if (touch(hole2[i], hole2[(i + 1) % hole2.length], other[j], other[(j + 1) % other.length], eps)) {
                        return sketchup.SU_ERROR_GENERIC;
                    }
                }
            }
        }
        return sketchup.SU_ERROR_NONE;
    }

    /** Face area in square inches: the outer loop's area less the holes'. */
    static double area(Face face) {
        double area = length(newell(face.outer.points())) / 2;
        for (Loop loop : face.inner) {
            area -= length(newell(loop.points())) / 2;
        }
        return Math.max(area, 0);
    }

    /** Two unit vectors u, v in the plane with u x v = n, so a loop turning around n runs counter-clockwise. */
    private static double[][] basis(double[] n) {
        double ax = Math.abs(n[0]);
        double ay = Math.abs(n[1]);
        double az = Math.abs(n[2]);
        double[] a = ax <= ay && ax <= az ? new double[] {1, 0, 0} : ay <= az ? new double[] {0, 1, 0}
                : new double[] {0, 0, 1};
        double[] u = unit(new double[] {a[1] * n[2] - a[2] * n[1], a[2] * n[0] - a[0] * n[2], a[0] * n[1] - a[1] * n[0]});
        double[] v = {n[1] * u[2] - n[2] * u[1], n[2] * u[0] - n[0] * u[2], n[0] * u[1] - n[1] * u[0]};
        return new double[][] {u, v};
    }

    private static double[][] project(double[] p, double[][] basis) {
        double[][] q = new double[p.length / 3][];
        for (int i = 0; i < q.length; i++) {
            q[i] = new double[] {dot(p, i, basis[0]), dot(p, i, basis[1])};
        }
        return q;
    }

    private static double dot(double[] p, int i, double[] d) {
        return p[3 * i] * d[0] + p[3 * i + 1] * d[1] + p[3 * i + 2] * d[2];
    }

    /** A small area below which 2-D turns count as straight, scaled to the polygon's size. */
    private static double epsilon(double[][] pts) {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double[] q : pts) {
            min = Math.min(min, Math.min(q[0], q[1]));
            max = Math.max(max, Math.max(q[0], q[1]));
        }
        return 1e-12 * Math.max(1, (max - min) * (max - min));
    }

    /** Twice the signed area of triangle a, b, c: positive when c is left of a to b. */
    private static double orient(double[] a, double[] b, double[] c) {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    /** Even-odd point in polygon. */
    private static boolean inside(double[] q, double[][] poly) {
        boolean in = false;
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            if ((poly[i][1] > q[1]) != (poly[j][1] > q[1])
                    && q[0] < (poly[j][0] - poly[i][0]) * (q[1] - poly[i][1]) / (poly[j][1] - poly[i][1]) + poly[i][0]) {
                in = !in;
            }
        }
        return in;
    }

    /** Whether the closed segments a-b and c-d share a point. */
    private static boolean touch(double[] a, double[] b, double[] c, double[] d, double eps) {
        double d1 = orient(c, d, a);
        double d2 = orient(c, d, b);
        double d3 = orient(a, b, c);
        double d4 = orient(a, b, d);
        if ((d1 > eps && d2 < -eps || d1 < -eps && d2 > eps) && (d3 > eps && d4 < -eps || d3 < -eps && d4 > eps)) {
            return true;
        }
        return Math.abs(d1) <= eps && between(c, d, a) || Math.abs(d2) <= eps && between(c, d, b)
                || Math.abs(d3) <= eps && between(a, b, c) || Math.abs(d4) <= eps && between(a, b, d);
    }

    private static boolean between(double[] a, double[] b, double[] q) {
        return Math.min(a[0], b[0]) <= q[0] && q[0] <= Math.max(a[0], b[0])
                && Math.min(a[1], b[1]) <= q[1] && q[1] <= Math.max(a[1], b[1]);
    }

    /**
     * Triangulates a face with its holes: the loops are projected on the face plane, each hole is joined
     * to the outer boundary by a bridge to a visible vertex, and the joined polygon is cut into triangles
     * by ear clipping. Triangles turn counter-clockwise around the face normal (the right-hand rule on the
     * outer loop). The vertices are the loop vertices (outer first, then each hole), each once.
     */
    static Mesh triangulate(Face face) {
        List<double[]> loops = new ArrayList<>();
        loops.add(face.outer.points());
        face.inner.forEach(loop -> loops.add(loop.points()));
        double[] vertices = loops.stream().flatMapToDouble(java.util.Arrays::stream).toArray();
        double[] normal = newell(loops.get(0));
        if (length(normal) == 0) {
            return new Mesh(new double[0], new long[0], new double[0], new double[0]);
        }
        double[] n = unit(normal);
        double[][] basis = basis(n);
        double[][] pts = project(vertices, basis);
        double eps = epsilon(pts);

        List<List<Integer>> rings = new ArrayList<>();
        int next = 0;
        for (double[] loop : loops) {
            List<Integer> ring = new ArrayList<>();
            for (int i = 0; i < loop.length / 3; i++) {
                ring.add(next++);
            }
            // The outer ring runs counter-clockwise, the holes clockwise.
            if ((signedArea(ring, pts) > 0) != rings.isEmpty()) {
                java.util.Collections.reverse(ring);
            }
            rings.add(ring);
        }
        List<Integer> poly = new ArrayList<>(rings.get(0));
        List<List<Integer>> holes = new ArrayList<>(rings.subList(1, rings.size()));
        holes.sort(Comparator.comparingDouble(ring -> -ring.stream().mapToDouble(i -> pts[i][0]).max().orElse(0)));
        while (!holes.isEmpty()) {
            bridge(poly, holes, pts, eps);
            holes.remove(0);
        }
        List<int[]> triangles = earClip(poly, pts, eps);

        int count = vertices.length / 3;
        long[] indices = new long[3 * triangles.size()];
        for (int t = 0; t < triangles.size(); t++) {
            for (int k = 0; k < 3; k++) {
                indices[3 * t + k] = triangles.get(t)[k];
            }
        }
        double[] stq = new double[3 * count];
        double[] normals = new double[3 * count];
        for (int i = 0; i < count; i++) {
            stq[3 * i] = pts[i][0];
            stq[3 * i + 1] = pts[i][1];
            stq[3 * i + 2] = 1;
            System.arraycopy(n, 0, normals, 3 * i, 3);
        }
        return new Mesh(vertices, indices, stq, normals);
    }

    private static double signedArea(List<Integer> ring, double[][] pts) {
        double area = 0;
        for (int i = 0; i < ring.size(); i++) {
            double[] a = pts[ring.get(i)];
            double[] b = pts[ring.get((i + 1) % ring.size())];
            area += a[0] * b[1] - b[0] * a[1];
        }
        return area / 2;
    }

    private static boolean same(double[] a, double[] b) {
        return a[0] == b[0] && a[1] == b[1];
    }

    /**
     * Joins the first hole to the polygon: from the hole's vertex of largest x to the nearest polygon
     * vertex that it can see (the bridge lies inside both corners and crosses no edge).
     */
    private static void bridge(List<Integer> poly, List<List<Integer>> holes, double[][] pts, double eps) {
        List<Integer> hole = holes.get(0);
        int k = 0;
        for (int i = 1; i < hole.size(); i++) {
            k = pts[hole.get(i)][0] > pts[hole.get(k)][0] ? i : k;
        }
        double[] m = pts[hole.get(k)];
        double[] mPrev = pts[hole.get((k + hole.size() - 1) % hole.size())];
        double[] mNext = pts[hole.get((k + 1) % hole.size())];
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < poly.size(); i++) {
            order.add(i);
        }
        order.sort(Comparator.comparingDouble(i -> Math.hypot(pts[poly.get(i)][0] - m[0], pts[poly.get(i)][1] - m[1])));
        int chosen = order.get(0);
        for (int i : order) {
            double[] p = pts[poly.get(i)];
            double[] pPrev = pts[poly.get((i + poly.size() - 1) % poly.size())];
            double[] pNext = pts[poly.get((i + 1) % poly.size())];
            if (inCone(pPrev, p, pNext, m, eps) && inCone(mPrev, m, mNext, p, eps) && !crosses(p, m, poly, holes, pts, eps)) {
                chosen = i;
                break;
            }
        }
        List<Integer> joined = new ArrayList<>(poly.subList(0, chosen + 1));
        for (int i = 0; i <= hole.size(); i++) {
            joined.add(hole.get((k + i) % hole.size()));
        }
        joined.addAll(poly.subList(chosen, poly.size()));
        poly.clear();
        poly.addAll(joined);
    }

    /** Whether b lies inside the corner prev, a, next of a polygon whose inside is on the left. */
    private static boolean inCone(double[] prev, double[] a, double[] next, double[] b, double eps) {
        if (orient(a, next, prev) >= -eps) {
            return orient(a, b, prev) > eps && orient(b, a, next) > eps;
        }
        return !(orient(a, b, next) >= -eps && orient(b, a, prev) >= -eps);
    }

    private static boolean crosses(double[] p, double[] m, List<Integer> poly, List<List<Integer>> holes,
            double[][] pts, double eps) {
        List<List<Integer>> rings = new ArrayList<>(holes);
        rings.add(poly);
        for (List<Integer> ring : rings) {
            for (int i = 0; i < ring.size(); i++) {
                double[] a = pts[ring.get(i)];
                double[] b = pts[ring.get((i + 1) % ring.size())];
                boolean shared = same(a, p) || same(a, m) || same(b, p) || same(b, m);
                if (!shared && touch(p, m, a, b, eps)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Ear clipping of a counter-clockwise polygon that may visit a point twice (at the bridges). */
    private static List<int[]> earClip(List<Integer> poly, double[][] pts, double eps) {
        List<Integer> v = new ArrayList<>(poly);
        List<int[]> triangles = new ArrayList<>();
        int i = 0;
        int misses = 0;
        while (v.size() > 3) {
            int size = v.size();
            i %= size;
            int a = v.get((i + size - 1) % size);
            int b = v.get(i);
            int c = v.get((i + 1) % size);
            if (isEar(v, a, b, c, pts, eps)) {
                triangles.add(new int[] {a, b, c});
                v.remove(i);
                misses = 0;
                continue;
            }
            i++;
            if (++misses >= size) {
                // No ear in a whole round (rounding on a nearly degenerate polygon): drop the flattest
                // corner, keeping it as a triangle only if it turns the right way.
                int flattest = 0;
                double best = Double.MAX_VALUE;
                for (int j = 0; j < size; j++) {
                    double turn = Math.abs(orient(pts[v.get((j + size - 1) % size)], pts[v.get(j)], pts[v.get((j + 1) % size)]));
                    if (turn < best) {
                        best = turn;
                        flattest = j;
                    }
                }
                int fa = v.get((flattest + size - 1) % size);
                int fc = v.get((flattest + 1) % size);
                if (orient(pts[fa], pts[v.get(flattest)], pts[fc]) > eps) {
                    triangles.add(new int[] {fa, v.get(flattest), fc});
                }
                v.remove(flattest);
                misses = 0;
            }
        }
        if (v.size() == 3 && orient(pts[v.get(0)], pts[v.get(1)], pts[v.get(2)]) > eps) {
            triangles.add(new int[] {v.get(0), v.get(1), v.get(2)});
        }
        return triangles;
    }

    private static boolean isEar(List<Integer> v, int a, int b, int c, double[][] pts, double eps) {
        double[] pa = pts[a];
        double[] pb = pts[b];
        double[] pc = pts[c];
        if (orient(pa, pb, pc) <= eps) {
            return false;
        }
        for (int w : v) {
            double[] q = pts[w];
            if (same(q, pa) || same(q, pb) || same(q, pc)) {
                continue;
            }
            if (orient(pa, pb, q) >= -eps && orient(pb, pc, q) >= -eps && orient(pc, pa, q) >= -eps) {
                return false;
            }
        }
        return true;
    }

    /** Every entity list of a model: the root, the groups in it (recursively) and the component definitions. */
    static List<Entities> allEntities(Model model) {
        List<Entities> all = new ArrayList<>();
        all.add(model.entities);
        for (Definition definition : model.definitions) {
            all.add(definition.entities);
        }
        for (int i = 0; i < all.size(); i++) {
            for (Group group : all.get(i).groups) {
                all.add(group.entities);
            }
        }
        return all;
    }

    /** Drops faces whose outer loop is invalid and holes that are invalid for their face. */
    static void fixErrors(Model model) {
        for (Entities entities : allEntities(model)) {
            entities.faces.removeIf(face -> checkLoop(face.outer.points()) != sketchup.SU_ERROR_NONE);
            for (Face face : entities.faces) {
                List<Loop> holes = new ArrayList<>(face.inner);
                face.inner.clear();
                for (Loop hole : holes) {
                    if (checkHole(face, hole.points()) == sketchup.SU_ERROR_NONE) {
                        face.inner.add(hole);
                    }
                }
            }
        }
    }

    /**
     * Merges faces of one entity list that lie in one plane, share an edge and are on the same layer, until
     * no such pair is left. The surviving face keeps its persistent id and takes the other face's holes; a
     * face with attribute dictionaries is never merged away.
     */
    static void mergeCoplanarFaces(Model model) {
        for (Entities entities : allEntities(model)) {
            boolean merged = true;
            while (merged) {
                merged = false;
                for (int i = 0; i < entities.faces.size() && !merged; i++) {
                    for (int j = 0; j < entities.faces.size() && !merged; j++) {
                        Face keep = entities.faces.get(i);
                        Face gone = entities.faces.get(j);
                        if (i != j && gone.dictionaries.isEmpty() && keep.effectiveLayer() == gone.effectiveLayer()) {
                            merged = merge(keep, gone);
                            if (merged) {
                                entities.faces.remove(j);
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean merge(Face keep, Face gone) {
        double[] a = keep.outer.points();
        double[] b = gone.outer.points();
        double[] na = unit(newell(a));
        double[] nb = unit(newell(b));
        double cos = na[0] * nb[0] + na[1] * nb[1] + na[2] * nb[2];
        if (Math.abs(cos) < 1 - 1e-9) {
            return false;
        }
        for (int i = 0; i < b.length / 3; i++) {
            if (offPlane(b, i, a, na) > TOLERANCE) {
                return false;
            }
        }
        if (cos < 0) {
            b = reverse(b);
        }
        double[] joined = splice(a, b);
        if (joined == null || checkLoop(joined) != sketchup.SU_ERROR_NONE) {
            return false;
        }
        List<Loop> holes = new ArrayList<>(keep.inner);
        holes.addAll(gone.inner);
        keep.outer = new Loop(keep, joined);
        keep.inner.clear();
        holes.forEach(hole -> keep.inner.add(new Loop(keep, hole.points())));
        return true;
    }

    private static double[] reverse(double[] p) {
        int n = p.length / 3;
        double[] r = new double[p.length];
        for (int i = 0; i < n; i++) {
            System.arraycopy(p, 3 * (n - 1 - i), r, 3 * i, 3);
        }
        return r;
    }

    /**
     * Joins loop a (with edge P to Q) and loop b (with edge Q to P) along that edge: a from Q round to P,
     * then b after P up to before Q. Spikes left by further shared edges are removed.
     */
    private static double[] splice(double[] a, double[] b) {
        int na = a.length / 3;
        int nb = b.length / 3;
        for (int i = 0; i < na; i++) {
            for (int j = 0; j < nb; j++) {
                if (distance(a, (i + 1) % na, b, j) < TOLERANCE && distance(a, i, b, (j + 1) % nb) < TOLERANCE) {
                    List<double[]> ring = new ArrayList<>();
                    for (int s = 1; s <= na; s++) {
                        int k = (i + s) % na;
                        ring.add(new double[] {a[3 * k], a[3 * k + 1], a[3 * k + 2]});
                    }
                    for (int s = 2; s < nb; s++) {
                        int k = (j + s) % nb;
                        ring.add(new double[] {b[3 * k], b[3 * k + 1], b[3 * k + 2]});
                    }
                    return removeSpikes(ring);
                }
            }
        }
        return null;
    }

    private static double[] removeSpikes(List<double[]> ring) {
        boolean changed = true;
        while (changed && ring.size() >= 3) {
            changed = false;
            for (int k = 0; k < ring.size() && !changed; k++) {
                int size = ring.size();
                double[] prev = ring.get((k + size - 1) % size);
                double[] here = ring.get(k);
                double[] next = ring.get((k + 1) % size);
                if (distance(here, 0, next, 0) < TOLERANCE) {
                    ring.remove(k);
                    changed = true;
                } else if (distance(prev, 0, next, 0) < TOLERANCE) {
                    // prev, here, prev: drop the spike tip and the repeated point
                    ring.remove(Math.max(k, (k + 1) % size));
                    ring.remove(Math.min(k, (k + 1) % size));
                    changed = true;
                }
            }
        }
        return ring.stream().flatMapToDouble(java.util.Arrays::stream).toArray();
    }
}
