// Stand-in for D3Export9.Venue, the venue-geometry component of the compiled MATLAB package D3Export9
// (MATLAB Compiler SDK output, which can't be had here). It meshes SPL faces into receiver points
// and cleans and merges venue faces, computed from the inputs:
//  - Meshing (ven3DGetAnAreaLinRecPointsV2 / ven3DGetAnAreaNonLinRecPointsV3): the face polygon
//    (N x 3, planar, m) is cleaned (see cleanFace), projected onto its own plane, ear-clipped into
//    triangles, then refined until every triangle's longest edge is at most the target length L:
//    each round splits the triangles that are too long into 4 (edge midpoints, shared between
//    neighbours) and bisects the neighbours that got a midpoint on one edge, so the mesh stays
//    conforming (no hanging points). At most MAX_LOD rounds.
//      V2 (linear):     L = spacing
//      V3 (non-linear): L(d) = 0.1 * d0 * (1 + d / halfLife), d = distance (m) from the triangle's
//                       centroid to the nearest setup position, d0 = base patch length, halfLife =
//                       LOD change rate; so d0 = 6 gives 0.6 m at the setups, 1.2 m at 15 m.
//    L is at least MIN_PATCH. Setup orientations and the directional flag are not used.
//    Outputs: [0] P x 3 points, [1] T x 3 triangles (1-based indices into [0]), [2] T x 1 target
//    length of each triangle. A degenerate face gives 0 x 3 points and triangles.
//  - ven3DGetMaxLOD: the most refinement rounds the mesher makes (MAX_LOD).
//  - MCORE_cleanAFace: drops repeated (closer than 1e-6 m) and collinear vertices; the face is OK
//    when at least 3 vertices and an area above 1e-9 m^2 remain.
//  - MCORE_mergeFaces: repeatedly joins two faces that share an edge (both ends within the
//    threshold), have the same winding and lie in one plane (normals within 1 degree, plane offset
//    within the threshold): the shared edge is dropped and the two loops are spliced, then cleaned.
package D3Export9;

import com.mathworks.toolbox.javabuilder.MWCellArray;
import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWLogicalArray;
import com.mathworks.toolbox.javabuilder.MWNumericArray;
import com.mathworks.toolbox.javabuilder.internal.MWComponentInstance;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

public class Venue extends MWComponentInstance {

    static final int MAX_LOD = 12;
    static final double MIN_PATCH = 0.05;
    /** Refinement stops before the triangle count passes this. */
    private static final int MAX_TRIANGLES = 2_000_000;
    private static final double SAME_POINT = 1e-6;
    private static final double MIN_AREA = 1e-9;

    public Venue() throws MWException {
        super(new MWMCR("Venue", Map.of(
                "ven3DGetAnAreaLinRecPointsV2", Venue::linearRecPoints,
                "ven3DGetAnAreaNonLinRecPointsV3", Venue::nonLinearRecPoints,
                "ven3DGetMaxLOD", (nargout, rhs) -> new Object[]{Args.number(MAX_LOD)},
                "MCORE_cleanAFace", Venue::cleanAFace,
                "MCORE_mergeFaces", Venue::mergeFaces)));
    }

    public Object[] ven3DGetAnAreaLinRecPointsV2(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "ven3DGetAnAreaLinRecPointsV2", rhs);
    }

    public Object[] ven3DGetAnAreaNonLinRecPointsV3(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "ven3DGetAnAreaNonLinRecPointsV3", rhs);
    }

    public Object[] ven3DGetMaxLOD(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "ven3DGetMaxLOD", rhs);
    }

    public Object[] MCORE_cleanAFace(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "MCORE_cleanAFace", rhs);
    }

    public Object[] MCORE_mergeFaces(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "MCORE_mergeFaces", rhs);
    }

    // ------------------------------------------------------------------ functions

    private static Object[] linearRecPoints(int nargout, Object[] rhs) throws MWException {
        String fn = "ven3DGetAnAreaLinRecPointsV2";
        double[][] face = Args.matrix(Args.at(rhs, 0, fn));
        double spacing = Args.scalar(Args.at(rhs, 2, fn));
        if (!(spacing > 0)) {
            throw new MWException(fn + ": the spacing must be positive, got " + spacing + ".");
        }
        double target = Math.max(MIN_PATCH, spacing);
        return mesh(face, centroid -> target);
    }

    private static Object[] nonLinearRecPoints(int nargout, Object[] rhs) throws MWException {
        String fn = "ven3DGetAnAreaNonLinRecPointsV3";
        double[][] face = Args.matrix(Args.at(rhs, 0, fn));
        double[][] setups = Args.matrix(Args.at(rhs, 1, fn));
        double d0 = Args.scalar(Args.at(rhs, 3, fn));
        double halfLife = Args.scalar(Args.at(rhs, 4, fn));
        if (!(d0 > 0)) {
            throw new MWException(fn + ": the base patch length must be positive, got " + d0 + ".");
        }
        return mesh(face, centroid -> {
            double d = nearestDistance(centroid, setups);
            double growth = halfLife > 0 ? d / halfLife : 0;
            return Math.max(MIN_PATCH, 0.1 * d0 * (1 + growth));
        });
    }

    private static Object[] cleanAFace(int nargout, Object[] rhs) throws MWException {
        double[][] cleaned = cleanFace(Args.matrix(Args.at(rhs, 0, "MCORE_cleanAFace")));
        boolean ok = cleaned.length >= 3 && area(cleaned) > MIN_AREA;
        return new Object[]{new MWLogicalArray(ok), Args.rows(cleaned, 3)};
    }

    private static Object[] mergeFaces(int nargout, Object[] rhs) throws MWException {
        MWCellArray in = Args.cell(Args.at(rhs, 0, "MCORE_mergeFaces"), "the faces");
        double threshold = Args.scalar(Args.at(rhs, 1, "MCORE_mergeFaces"));
        List<double[][]> faces = new ArrayList<>();
        for (int i = 1; i <= in.numberOfElements(); i++) {
            Object face = in.get(i);
            if (face instanceof double[][] && ((double[][]) face).length >= 3) {
                faces.add((double[][]) face);
            }
        }
        boolean merged = true;
        while (merged) {
            merged = false;
            for (int a = 0; a < faces.size() && !merged; a++) {
                for (int b = a + 1; b < faces.size() && !merged; b++) {
                    double[][] joined = join(faces.get(a), faces.get(b), threshold);
                    if (joined != null) {
                        faces.set(a, joined);
                        faces.remove(b);
                        merged = true;
                    }
                }
            }
        }
        MWCellArray out = new MWCellArray(1, faces.size());
        for (int i = 0; i < faces.size(); i++) {
            MWNumericArray face = new MWNumericArray(faces.get(i), MWClassID.DOUBLE);
            out.set(i + 1, face);
            face.dispose();
        }
        InterfaceCore.log(InterfaceCore.DEBUG, "MCORE_mergeFaces: " + in.numberOfElements() + " faces in, " + faces.size() + " out");
        return new Object[]{out};
    }

    // ------------------------------------------------------------------ meshing

    private static Object[] mesh(double[][] face, ToDoubleFunction<double[]> targetAt) {
        double[][] polygon = cleanFace(face);
        List<double[]> points = new ArrayList<>();
        List<int[]> triangles = new ArrayList<>();
        if (polygon.length >= 3 && area(polygon) > MIN_AREA) {
            for (double[] p : polygon) {
                points.add(p.clone());
            }
            triangles.addAll(earClip(polygon));
            refine(points, triangles, targetAt);
        }
        double[][] pointRows = points.toArray(new double[0][]);
        double[][] triangleRows = new double[triangles.size()][];
        double[][] targets = new double[triangles.size()][];
        for (int t = 0; t < triangles.size(); t++) {
            int[] tri = triangles.get(t);
            triangleRows[t] = new double[]{tri[0] + 1, tri[1] + 1, tri[2] + 1};
            targets[t] = new double[]{targetAt.applyAsDouble(centroid(points, tri))};
        }
        InterfaceCore.log(InterfaceCore.DEBUG, "mesh: " + face.length + "-vertex face -> " + pointRows.length
                + " points, " + triangleRows.length + " triangles");
        return new Object[]{Args.rows(pointRows, 3), Args.rows(triangleRows, 3), Args.rows(targets, 1)};
    }

    /** Ear clipping of a simple polygon in its own plane; triangles keep the polygon's winding. */
    private static List<int[]> earClip(double[][] polygon) {
        double[] n = normal(polygon);
        double[] e1 = unit(sub(polygon[1], polygon[0]));
        double[] e2 = cross(n, e1);
        int count = polygon.length;
        double[][] uv = new double[count][];
        for (int i = 0; i < count; i++) {
            double[] d = sub(polygon[i], polygon[0]);
            uv[i] = new double[]{dot(d, e1), dot(d, e2)};
        }
        List<Integer> ring = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ring.add(i);
        }
        List<int[]> triangles = new ArrayList<>();
        while (ring.size() > 3) {
            int size = ring.size();
            int ear = -1;
            for (int i = 0; i < size && ear < 0; i++) {
                int a = ring.get((i + size - 1) % size);
                int b = ring.get(i);
                int c = ring.get((i + 1) % size);
                if (orient(uv[a], uv[b], uv[c]) <= 0) {
                    continue;
                }
                boolean empty = true;
                for (int k : ring) {
                    if (k != a && k != b && k != c && inTriangle(uv[k], uv[a], uv[b], uv[c])) {
                        empty = false;
                        break;
                    }
                }
                if (empty) {
                    ear = i;
                }
            }
            // A self-touching or numerically flat polygon may have no clean ear: clip the most
            // convex corner so the loop always ends.
            if (ear < 0) {
                double best = Double.NEGATIVE_INFINITY;
                for (int i = 0; i < size; i++) {
                    double o = orient(uv[ring.get((i + size - 1) % size)], uv[ring.get(i)], uv[ring.get((i + 1) % size)]);
                    if (o > best) {
                        best = o;
                        ear = i;
                    }
                }
            }
            int a = ring.get((ear + size - 1) % size);
            int b = ring.get(ear);
            int c = ring.get((ear + 1) % size);
            if (orient(uv[a], uv[b], uv[c]) > 0) {
                triangles.add(new int[]{a, b, c});
            }
            ring.remove(ear);
        }
        if (orient(uv[ring.get(0)], uv[ring.get(1)], uv[ring.get(2)]) > 0) {
            triangles.add(new int[]{ring.get(0), ring.get(1), ring.get(2)});
        }
        return triangles;
    }

    /** Conforming refinement: red split (4) of long triangles, green bisection of their neighbours. */
    private static void refine(List<double[]> points, List<int[]> triangles, ToDoubleFunction<double[]> targetAt) {
        for (int round = 0; round < MAX_LOD && triangles.size() * 4 <= MAX_TRIANGLES; round++) {
            Map<Long, Integer> midpoints = new HashMap<>();
            boolean[] red = new boolean[triangles.size()];
            boolean any = false;
            for (int t = 0; t < triangles.size(); t++) {
                int[] tri = triangles.get(t);
                if (longestEdge(points, tri) > targetAt.applyAsDouble(centroid(points, tri))) {
                    red[t] = true;
                    any = true;
                }
            }
            if (!any) {
                return;
            }
            // Closure: a triangle with two or more split edges is split fully as well.
            boolean changed = true;
            while (changed) {
                changed = false;
                for (int t = 0; t < triangles.size(); t++) {
                    int[] tri = triangles.get(t);
                    if (red[t]) {
                        for (int e = 0; e < 3; e++) {
                            midpoints.putIfAbsent(edgeKey(tri[e], tri[(e + 1) % 3]), -1);
                        }
                    } else if (markedEdges(midpoints, tri) >= 2) {
                        red[t] = true;
                        changed = true;
                    }
                }
            }
            List<int[]> next = new ArrayList<>(triangles.size() * 2);
            for (int t = 0; t < triangles.size(); t++) {
                int[] tri = triangles.get(t);
                if (red[t]) {
                    int ab = midpoint(points, midpoints, tri[0], tri[1]);
                    int bc = midpoint(points, midpoints, tri[1], tri[2]);
                    int ca = midpoint(points, midpoints, tri[2], tri[0]);
                    next.add(new int[]{tri[0], ab, ca});
                    next.add(new int[]{ab, tri[1], bc});
                    next.add(new int[]{ca, bc, tri[2]});
                    next.add(new int[]{ab, bc, ca});
                } else if (markedEdges(midpoints, tri) == 1) {
                    for (int e = 0; e < 3; e++) {
                        int a = tri[e];
                        int b = tri[(e + 1) % 3];
                        int c = tri[(e + 2) % 3];
                        if (midpoints.containsKey(edgeKey(a, b))) {
                            int m = midpoint(points, midpoints, a, b);
                            next.add(new int[]{a, m, c});
                            next.add(new int[]{m, b, c});
                        }
                    }
                } else {
                    next.add(tri);
                }
            }
            triangles.clear();
            triangles.addAll(next);
        }
    }

    private static int markedEdges(Map<Long, Integer> midpoints, int[] tri) {
        int marked = 0;
        for (int e = 0; e < 3; e++) {
            if (midpoints.containsKey(edgeKey(tri[e], tri[(e + 1) % 3]))) {
                marked++;
            }
        }
        return marked;
    }

    private static int midpoint(List<double[]> points, Map<Long, Integer> midpoints, int a, int b) {
        long key = edgeKey(a, b);
        int index = midpoints.get(key);
        if (index < 0) {
            double[] p = points.get(a);
            double[] q = points.get(b);
            points.add(new double[]{(p[0] + q[0]) / 2, (p[1] + q[1]) / 2, (p[2] + q[2]) / 2});
            index = points.size() - 1;
            midpoints.put(key, index);
        }
        return index;
    }

    private static long edgeKey(int a, int b) {
        return ((long) Math.min(a, b) << 32) | Math.max(a, b);
    }

    private static double longestEdge(List<double[]> points, int[] tri) {
        double longest = 0;
        for (int e = 0; e < 3; e++) {
            longest = Math.max(longest, norm(sub(points.get(tri[e]), points.get(tri[(e + 1) % 3]))));
        }
        return longest;
    }

    private static double[] centroid(List<double[]> points, int[] tri) {
        double[] c = new double[3];
        for (int v : tri) {
            for (int k = 0; k < 3; k++) {
                c[k] += points.get(v)[k] / 3;
            }
        }
        return c;
    }

    private static double nearestDistance(double[] p, double[][] setups) {
        double nearest = Double.POSITIVE_INFINITY;
        for (double[] s : setups) {
            if (s.length >= 3) {
                nearest = Math.min(nearest, norm(sub(p, s)));
            }
        }
        return Double.isInfinite(nearest) ? 0 : nearest;
    }

    // ------------------------------------------------------------------ face cleaning and merging

    /** Drops repeated (closer than 1e-6 m, also last = first) and collinear vertices. */
    static double[][] cleanFace(double[][] face) {
        List<double[]> loop = new ArrayList<>();
        for (double[] v : face) {
            if (v.length < 3) {
                continue;
            }
            if (loop.isEmpty() || norm(sub(v, loop.get(loop.size() - 1))) > SAME_POINT) {
                loop.add(new double[]{v[0], v[1], v[2]});
            }
        }
        if (loop.size() > 1 && norm(sub(loop.get(0), loop.get(loop.size() - 1))) <= SAME_POINT) {
            loop.remove(loop.size() - 1);
        }
        boolean removed = true;
        while (removed && loop.size() >= 3) {
            removed = false;
            for (int i = 0; i < loop.size(); i++) {
                double[] prev = loop.get((i + loop.size() - 1) % loop.size());
                double[] here = loop.get(i);
                double[] next = loop.get((i + 1) % loop.size());
                double[] u = sub(here, prev);
                double[] w = sub(next, here);
                // Collinear when the corner's cross product is negligible against the edge lengths.
                if (norm(cross(u, w)) <= 1e-9 * Math.max(1e-12, norm(u) * norm(w))) {
                    loop.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        return loop.toArray(new double[0][]);
    }

    private static double[][] join(double[][] a, double[][] b, double threshold) {
        double[] na = normal(a);
        double[] nb = normal(b);
        if (dot(na, nb) < Math.cos(Math.toRadians(1)) || Math.abs(dot(na, sub(b[0], a[0]))) > threshold) {
            return null;
        }
        for (int i = 0; i < a.length; i++) {
            double[] p = a[i];
            double[] q = a[(i + 1) % a.length];
            for (int j = 0; j < b.length; j++) {
                // Same winding: the shared edge runs the other way round in b.
                if (norm(sub(b[j], q)) <= threshold && norm(sub(b[(j + 1) % b.length], p)) <= threshold) {
                    List<double[]> loop = new ArrayList<>();
                    for (int k = 1; k <= a.length; k++) {
                        loop.add(a[(i + k) % a.length]);
                    }
                    for (int k = 2; k < b.length; k++) {
                        loop.add(b[(j + k) % b.length]);
                    }
                    double[][] joined = cleanFace(loop.toArray(new double[0][]));
                    return joined.length >= 3 ? joined : null;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ vector helpers

    /** Newell normal (unit) of a polygon; its winding is counter-clockwise seen from the normal. */
    private static double[] normal(double[][] polygon) {
        double[] n = new double[3];
        for (int i = 0; i < polygon.length; i++) {
            double[] p = polygon[i];
            double[] q = polygon[(i + 1) % polygon.length];
            n[0] += (p[1] - q[1]) * (p[2] + q[2]);
            n[1] += (p[2] - q[2]) * (p[0] + q[0]);
            n[2] += (p[0] - q[0]) * (p[1] + q[1]);
        }
        return unit(n);
    }

    private static double area(double[][] polygon) {
        double[] n = new double[3];
        for (int i = 0; i < polygon.length; i++) {
            double[] c = cross(polygon[i], polygon[(i + 1) % polygon.length]);
            for (int k = 0; k < 3; k++) {
                n[k] += c[k];
            }
        }
        return norm(n) / 2;
    }

    private static double orient(double[] a, double[] b, double[] c) {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    private static boolean inTriangle(double[] p, double[] a, double[] b, double[] c) {
        return orient(a, b, p) >= 0 && orient(b, c, p) >= 0 && orient(c, a, p) >= 0;
    }

    static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    static double[] unit(double[] a) {
        double n = norm(a);
        return n == 0 ? new double[]{0, 0, 1} : new double[]{a[0] / n, a[1] / n, a[2] / n};
    }
}
