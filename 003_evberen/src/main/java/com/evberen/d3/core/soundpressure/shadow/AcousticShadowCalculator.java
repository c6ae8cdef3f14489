package com.evberen.d3.core.soundpressure.shadow;

import com.evberen.common.model.spl.FreqVector;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.soundpressure.datastores.SpeakerData;
import com.evberen.d3.core.soundpressure.datastores.SplData;
import com.evberen.d3.model.project.spl.SPLModel;
import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;
import com.evberen.d3.model.project.spl.calc.SPLCalcFace;
import com.evberen.d3.model.project.venue.shell.SPLFace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.IntStream;

import javafx.geometry.Point3D;
import javafx.scene.shape.TriangleMesh;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-setup, per-receiver, per-frequency acoustic-shadow visibility in range 0..1.
 * <p>
 * Rays are cast from every cabinet of a setup to every receiver point and tested against
 * the venue occluder meshes. Blocked rays are attenuated with a Fresnel diffraction model;
 * the resulting visibility mask is stored per setup in the calculation batch.
 */
@SuppressWarnings("DataFlowIssue")
public class AcousticShadowCalculator {
    private static final Logger LOGGER = LoggerFactory.getLogger(AcousticShadowCalculator.class);

    // -------------------------------------------------------------------------
    // Compile-time feature flags.
    // -------------------------------------------------------------------------

    /**
     * When true, the occluder mesh of the face a receiver belongs to would be excluded
     * when testing that receiver's rays.
     * <p>
     * <b>Currently false.</b>
     */
    public static final boolean SHADOW_EXCLUDE_RECEIVER_OWN_FACE = false;

    /**
     * When true, occluder triangles whose normal points away from the speaker would be
     * culled (back-face culling).
     * <p>
     * <b>Currently false.</b>
     */
    public static final boolean SHADOW_BACK_FACE_CULLING = false;

    /**
     * When true, the self-intersection tolerance is computed as
     * {@code max(BLOCK_TOLERANCE_ABS, BLOCK_TOLERANCE_REL * d)} so it scales with
     * ray length, rather than being a fixed absolute value ({@code BLOCK_TOLERANCE_ABS}).
     * <p>
     * <b>Currently true.</b>
     */
    public static final boolean SHADOW_SCALED_TOLERANCE = true;

    /**
     * When true, {@code smoothVisibility} averages each receiver's per-freq visibility
     * over ±2 consecutive receivers on the same SPL face.
     * <p>
     * <b>Currently true.</b>
     */
    public static final boolean SHADOW_SPATIAL_SMOOTHING = true;

    /**
     * When true, triangles whose area falls below {@code DEGENERATE_AREA_THRESHOLD} (m²)
     * are dropped from the occluder mesh in {@code buildOccluder()}.
     * <p>
     * <b>Currently true.</b>
     */
    public static final boolean SHADOW_DROP_DEGENERATE_TRIANGLES = true;

    /**
     * When true, ALL SPL faces are excluded from the occluder set. Only non-SPL venue
     * geometry can block rays.
     * <p>
     * <b>Currently true.</b> {@code buildSplFaceIdSet()} returns the IDs of all SPL faces,
     * which {@code extractOccluders()} then skips.
     */
    public static final boolean SHADOW_EXCLUDE_ALL_SPL_FACES = true;

    /**
     * When true, blocked rays are counted per occluder face for the
     * {@link #logBlockerHistogram} diagnostics.
     */
    public static final boolean SHADOW_DEBUG_LOG_BLOCKERS = true;

    /**
     * When true, {@code fresnelFactor()} applies a Fresnel-diffraction model to blocked
     * rays instead of a full block.
     * <p>
     * <b>Currently true.</b>
     */
    public static final boolean SHADOW_FRESNEL_DIFFRACTION = true;

    /**
     * When true, the Fresnel diffraction attenuation is scaled by the obstacle size
     * relative to the wavelength. The effective size is the smaller of {@code h} and
     * {@code w}.
     * <p>
     * <b>Currently true.</b>
     */
    public static final boolean SHADOW_FRESNEL_SIZE_AWARE = true;

    /**
     * When true, the clearance {@code h} of a blocked ray is measured only to the free
     * (non-shared) edges of the hit triangle; edges shared with another triangle of the
     * same mesh are ignored.
     * <p>
     * <b>Currently true.</b>
     */
    public static final boolean SHADOW_BOUNDARY_EDGES_ONLY = true;

    /**
     * When true, the width {@code w} passed to the diffraction model is the blocker mesh's
     * bounding-box extent perpendicular to the ray, rather than the hit triangle's own extent.
     * <p>
     * <b>Currently true.</b>
     */
    public static final boolean SHADOW_MESH_LEVEL_EXTENT = true;



    // -------------------------------------------------------------------------
    // Physics constants
    // -------------------------------------------------------------------------

    /** Lower bound of the diffraction factor of a blocked ray. */
    private static final float MIN_VISIBILITY = 0.001f;

    /** Below this Fresnel v the occluder has no measurable effect. */
    private static final double FRESNEL_V_FREE = -0.78;

    /** Small epsilon used for near-zero float comparisons in geometry routines. */
    private static final double RAY_EPSILON = 1e-6;

    /**
     * Minimum block-check tolerance (m): hits closer than this to the receiver are ignored,
     * so the surface the receiver lies on does not block its own rays.
     */
    private static final double BLOCK_TOLERANCE_ABS = 0.10;  // 10 cm

    /**
     * Relative block-check tolerance (fraction of total speaker-to-receiver distance d).
     * Used only when {@code SHADOW_SCALED_TOLERANCE} is true.
     */
    private static final double BLOCK_TOLERANCE_REL = 0.005; // 0.5 % of ray length

    /**
     * Minimum triangle area (m²) below which a triangle is considered degenerate.
     * Used only when {@code SHADOW_DROP_DEGENERATE_TRIANGLES} is true.
     */
    private static final double DEGENERATE_AREA_THRESHOLD = 1e-6;


    @Inject
    private D3UserConfig userConfig;

    // -------------------------------------------------------------------------
    //  Public data types
    // -------------------------------------------------------------------------

    /**
     * Pre-processed occluder mesh: raw triangle vertices plus an AABB for fast ray
     * culling, and pre-computed edge-adjacency data for the boundary-band model.
     * Built by {@link #extractOccluders}.
     * <p>
     * {@code sharedEdges[i][j] == true} means edge {@code j} of triangle {@code i} is
     * shared with another triangle in the mesh (not a free boundary).  Free boundary
     * edges are the potential diffracting edges.
     */
    public static final class OccluderMesh {
        public final long faceId;
        /** Triangle vertices [triangleIndex][x|y|z]. */
        public final double[][] v0, v1, v2;
        /** For each triangle, which of its 3 edges are shared with another triangle. */
        public final boolean[][] sharedEdges;
        /** Axis-aligned bounding box of all triangles in this mesh. */
        public final double minX, minY, minZ, maxX, maxY, maxZ;

        OccluderMesh(long faceId,
                     double[][] v0, double[][] v1, double[][] v2,
                     boolean[][] sharedEdges,
                     double minX, double minY, double minZ,
                     double maxX, double maxY, double maxZ) {
            this.faceId     = faceId;
            this.v0         = v0;
            this.v1         = v1;
            this.v2         = v2;
            this.sharedEdges = sharedEdges;
            this.minX = minX; this.minY = minY; this.minZ = minZ;
            this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        }
    }


    // -------------------------------------------------------------------------
    // Receiver-face identity helpers
    // -------------------------------------------------------------------------

    /**
     * Builds the set of SPL face IDs from the current {@link SplData}.
     * Returns an empty set when {@code SHADOW_EXCLUDE_ALL_SPL_FACES} is false.
     *
     * @param splData the SPL data snapshot.
     * @return set of ALL SPL face IDs.
     */
    public Set<Long> buildSplFaceIdSet(SplData splData) {
        if (!SHADOW_EXCLUDE_ALL_SPL_FACES) return Set.of();

        // The capacity is doubled so that adding all ids does not trigger a rehash.
        Set<Long> result = new HashSet<>(splData.getSplFaces().size() * 2);
        for (SPLFace f : splData.getSplFaces()) result.add(f.getId());
        return result;
    }


    /**
     * Converts {@link SplData.VenueFaceMesh} pairs into {@link OccluderMesh} objects,
     * skipping any face whose ID is in {@code excludedFaceIds} and any mesh without valid triangles.
     *
     * @param faceMeshes  venue-face mesh pairs.
     * @param excludedFaceIds face IDs to exclude.
     * @return list of pre-processed occluder meshes (one per non-excluded face with valid triangles).
     */
    public List<OccluderMesh> extractOccluders(List<SplData.VenueFaceMesh> faceMeshes,
                                               Set<Long> excludedFaceIds) {
        List<OccluderMesh> result = new ArrayList<>(faceMeshes.size());
        for (SplData.VenueFaceMesh pair : faceMeshes) {
            // Excluded faces are skipped before any mesh processing.
            if (excludedFaceIds.contains(pair.faceId())) continue;
            OccluderMesh occluder = buildOccluder(pair);
            if (occluder != null) result.add(occluder);
        }
        return result;
    }


    /**
     * Builds a flat {@code long[]} indexed by global receiver point index, mapping
     * every receiver position to the SPL face that contains it.
     *
     * <p>The returned array is passed to {@link #computeVisibility}, so that the face a
     * receiver belongs to is a single array lookup ({@code globalReceiverFaceIds[globalIdx]}).
     * Indices not covered by any face range stay 0.
     *
     * @param splModel the SPL model whose calc faces define the face–recpoint mapping.
     * @return long[] of length = highest receiver end index; {@code result[gi]} = face ID for receiver {@code gi}.
     */
    public long[] buildGlobalReceiverFaceIds(SPLModel splModel) {
        // The array size comes from the largest end index. Receiver indices below it that no face
        // covers keep the default 0, not a face id.
        int total = 0;
        for (SPLCalcFace cf : splModel.getSplCalFaces())
            if (cf.getRecPointEndIndex() > total) total = cf.getRecPointEndIndex();

        long[] result = new long[total];

        for (SPLCalcFace cf : splModel.getSplCalFaces()) {
            long fid = cf.getSplFace().getId();
            for (int i = cf.getRecPointStartIndex(); i < cf.getRecPointEndIndex(); i++)
                result[i] = fid;
        }
        return result;
    }


    /**
     * Computes per-receiver per-frequency acoustic-shadow visibility for a batch of
     * receiver points and the given speaker setup, then stores the result in
     * {@link SPLCalcBatch#getRecPointsVisibilityPerSetup()} under the setup id.
     *
     * @param batch                 batch that receives the visibility mask.
     * @param speakerData           setup whose cabinet positions are the ray origins.
     * @param recPoints             receiver positions of this batch, [index][x|y|z].
     * @param meshes                occluder meshes from {@link #extractOccluders}.
     * @param globalReceiverFaceIds long[] indexed by global receiver index from {@link #buildGlobalReceiverFaceIds},
     *                              or null to skip smoothing.
     * @param batchGlobalStart      global receiver index of {@code recPoints[0]}.
     * @param freqVector            frequencies to compute visibility for.
     * @param blockerCounts         optional per-face blocked-ray counters, may be null.
     */
    public void computeVisibility(
            SPLCalcBatch batch,
            SpeakerData speakerData,
            double[][] recPoints,
            List<OccluderMesh> meshes,
            long[] globalReceiverFaceIds,
            int batchGlobalStart,
            FreqVector freqVector,
            ConcurrentHashMap<Long, LongAdder> blockerCounts) {

        // With no receivers or no cabinets, nothing is stored for this setup.
        if (recPoints.length == 0) return;

        List<Point3D> cabinetsPositions = new ArrayList<>(speakerData.getCabinetRefPositionList());
        if (cabinetsPositions.isEmpty()) return;

        // Quick shadow computation keeps only the first and the last cabinet, which
        // reduces the number of rays cast per receiver.
        if (userConfig.quickShadowComputation()) {
            while (cabinetsPositions.size() > 2) cabinetsPositions.remove(1);
        }

        final int cabCount  = cabinetsPositions.size();
        // cabCount is at least 1 after the empty check, so this division is defined.
        final float invCab  = 1f / cabCount; // per-cabinet weight of the average

        final int freqCount = freqVector.length();

        double[] wavelengths = buildWavelengthTable(freqVector);
        final float[][] visibility = new float[recPoints.length][freqCount];

        // Flat cabinet arrays for cache efficiency in the inner loop.
        final double[] cabX = new double[cabCount];
        final double[] cabY = new double[cabCount];
        final double[] cabZ = new double[cabCount];
        for (int c = 0; c < cabCount; c++) {
            Point3D cab = cabinetsPositions.get(c);
            cabX[c] = cab.getX();
            cabY[c] = cab.getY();
            cabZ[c] = cab.getZ();
        }

        // Each parallel task writes only its own row visibility[i] and its own hit buffer, so the
        // rows need no locking; blockerCounts is a concurrent map with LongAdder counters.
        IntStream.range(0, recPoints.length).parallel().forEach(i-> {// PARALLEL

            final double rx = recPoints[i][0];
            final double ry = recPoints[i][1];
            final double rz = recPoints[i][2];

            // Global index of this batch receiver, used to look up its owning face.
            int globalIdx = batchGlobalStart + i;

            // The face ID that contains receiver i; -1 when no mapping is available.
            // Currently not used by the ray test.
            long receiverOwnFaceId = (globalReceiverFaceIds != null
                                      && globalIdx < globalReceiverFaceIds.length)
                                     ? globalReceiverFaceIds[globalIdx] : -1L;

            float[] visI = visibility[i];
            double[] hit = new double[3]; // [t, h, w] of the last hit reported by isBlocked

            for (int c = 0; c < cabCount; c++) {
                double cx = cabX[c], cy = cabY[c], cz = cabZ[c];

                // ── Ray geometry: direction + length ─────────────────────────────
                double vx = rx - cx, vy = ry - cy, vz = rz - cz;
                double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
                // A zero-length ray has no direction to normalise, so it counts as fully visible.
                if (len < RAY_EPSILON) {
                    // Receiver coincides with the cabinet: treat as unobstructed.
                    for (int j = 0; j < freqCount; j++) visI[j] += invCab;
                    continue;
                }
                double inv = 1.0 / len;
                double dx = vx * inv, dy = vy * inv, dz = vz * inv;

                // ── First occluder + path split ──────────────────────────────────
                OccluderMesh blockingMesh = null;
                double bestT = Double.POSITIVE_INFINITY;
                double bestH = 0.0, bestW = 0.0;

                for (OccluderMesh m : meshes) {
                    // The hit buffer is overwritten on every successful isBlocked call, so its
                    // values are copied out as soon as a nearer hit is found.
                    if (isBlocked(cx, cy, cz, dx, dy, dz, len, m, hit) && hit[0] < bestT) {
                        bestT = hit[0]; bestH = hit[1]; bestW = hit[2];
                        blockingMesh = m;
                    }
                }

                if (blockingMesh == null) {
                    // Fast path: clear ray from this cabinet contributes invCab to every freq
                    for (int j = 0; j < freqCount; j++) visI[j] += invCab;
                    continue;
                }

                if (blockerCounts != null) {
                    // computeIfAbsent on ConcurrentHashMap is atomic, so concurrent receivers
                    // share a single counter per face.
                    blockerCounts.computeIfAbsent(blockingMesh.faceId, k -> new LongAdder()).increment();
                }

                // bestT is the nearest hit over all meshes; only that first occluder is modelled,
                // and any later ones on the same ray are ignored.
                double d1 = bestT;          // speaker to occluder hit
                // d2 is kept above zero so that fresnelFactor never divides by zero in its v
                // formula.
                double d2 = Math.max(len - bestT, RAY_EPSILON); // occluder hit to receiver

                // Mesh-level extent of the blocker perpendicular to the ray, used as w.
                double effectiveW = meshPerpendicularExtent(blockingMesh, dx, dy, dz);

                // ── Frequency loop (visibility is accumulated via Fresnel factor) ──────────────
                for (int j = 0; j < freqCount; j++) {
                    // Each cabinet adds invCab times its factor, so with every ray clear a
                    // receiver sums to 1. Example: 2 cabinets, one clear and one at 0.1, give
                    // 0.55.
                    visI[j] += invCab * fresnelFactor(bestH, effectiveW, d1, d2, wavelengths[j]);
                }
            }
        });

        // ±2 receiver spatial smoothing within the same face, when the face mapping is available.
        float[][] output = (globalReceiverFaceIds != null)
                ? smoothVisibility(visibility, globalReceiverFaceIds, batchGlobalStart)
                : visibility;

        // The data is saved to the batch.
        batch.getRecPointsVisibilityPerSetup().put(speakerData.getId(), output);
    }


    // -------------------------------------------------------------------------
    //  Diagnostic logging
    // -------------------------------------------------------------------------

    /**
     * Logs how many rays were blocked per occluder face (face-ID → count).
     * Sorted by descending block count.
     *
     * @param blockerCounts map built by {@link #computeVisibility}; nothing is logged when null.
     */
    public static void logBlockerHistogram(ConcurrentHashMap<Long, LongAdder> blockerCounts) {
        if (blockerCounts == null) return;
        if (blockerCounts.isEmpty()) {
            LOGGER.debug("[SHADOW] No rays blocked.");
            return;
        }
        LOGGER.debug("[SHADOW] Per-face block totals (face id → blocked ray count):");
        blockerCounts.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue().sum(), a.getValue().sum())) // desc
                .forEach(e -> LOGGER.debug("[SHADOW]   face {} → {}", e.getKey(), e.getValue().sum()));
    }

    /**
     * Logs the occluder set at debug level: how many meshes survived the SPL-face
     * exclusion, total triangle count, and each mesh's face-id + AABB.
     *
     * @param occluderMeshes occluder meshes that were kept
     * @param totalFaces total number of venue-face entries before exclusion
     * @param splFacesExcluded number of entries dropped
     */
    public static void logOccluderSet(List<OccluderMesh> occluderMeshes, int totalFaces, int splFacesExcluded) {
        int kept = occluderMeshes.size();
        int totalTri = occluderMeshes.stream().mapToInt(m -> m.v0.length).sum();

        LOGGER.debug("[SHADOW] occluder set: {} kept of {} venue meshes ({} SPL faces excluded), {} triangles total",
               kept, totalFaces, splFacesExcluded, totalTri);
        for (OccluderMesh m : occluderMeshes) {
            LOGGER.debug("[SHADOW]   keep face id={} triCount={} aabb x[{}..{}] y[{}..{}] z[{}..{}]",
                  m.faceId, m.v0.length,
                   m.minX, m.maxX, m.minY, m.maxY, m.minZ, m.maxZ);
        }
    }

    // -------------------------------------------------------------------------
    //  Physics — wavelength table
    // -------------------------------------------------------------------------

    /**
     * Builds an array of wavelengths λ = speedOfSound / f, one entry per frequency.
     * Non-positive frequencies get {@code Double.MAX_VALUE} (no occlusion).
     */
    private double[] buildWavelengthTable(FreqVector freqVector) {
        double soundSpeed = userConfig.speedOfSound();

        int n = freqVector.length();
        double[] out = new double[n];
        for (int j = 0; j < n; j++) {
            double f = freqVector.getValue(j);
            // Example: 343 m/s at 1000 Hz gives λ = 0.343 m.
            out[j] = (f > 0) ? (soundSpeed / f) : Double.MAX_VALUE;
        }
        return out;
    }


    /**
     * Approximates the diffraction effect for a blocked ray using a Fresnel v-number
     * model:
     * <pre>
     *   v    = h · sqrt(2 (d1 + d2) / (λ d1 d2))
     *   A_dB = 6.02 + 9 v + 1.65 v²
     * </pre>
     * The attenuation is scaled by {@code min(1, 2 · size / λ)}, where size is the smaller
     * positive value of {@code h} and {@code w}, so obstacles small compared to the wavelength
     * attenuate less.
     *
     * @param h      clearance of the hit point to the nearest diffracting edge, in m.
     * @param w      extent of the blocker perpendicular to the ray, in m.
     * @param d1     distance from the speaker to the occluder hit.
     * @param d2     distance from the occluder hit to the receiver.
     * @param lambda wavelength in m.
     * @return dim factor in 0..1 (1 = no occlusion, MIN_VISIBILITY = strong shadow).
     */
    private static float fresnelFactor(double h, double w,
                                       double d1, double d2, double lambda) {
        // Effectively infinite wavelength or degenerate path: no occlusion.
        if (lambda >= Double.MAX_VALUE / 2 || d1 <= 0.0 || d2 <= 0.0) {
            return 1f; // cannot occlude
        }

        // Example: h = 1 m, d1 = d2 = 10 m, λ = 0.343 m (1 kHz) gives v = sqrt(40/34.3) ≈ 1.08, so
        // A ≈ 6.02 + 9.72 + 1.92 ≈ 17.7 dB before size scaling.
        double v = h * Math.sqrt(2.0 * (d1 + d2) / (lambda * d1 * d2));

        // h is a clearance and is never negative here, so v ≥ 0 whenever h ≥ 0 and this early
        // return is not reached.
        if (v < FRESNEL_V_FREE) return 1f; // essentially unobstructed

        // Diffraction attenuation in dB.
        double dB = 6.02 + 9.0 * v + 1.65 * v * v;

        // Size attenuation: obstacles small compared to λ bend sound around them.
        if (h > 0.0 || w > 0.0) {
            // If only one of h and w is positive, that one is used; if both are zero the size
            // scaling is skipped and the full dB applies.
            double effectiveSize = (h > 0.0 && w > 0.0) ? Math.min(h, w) : Math.max(h, w);
            // Example: size 0.1 m at λ = 3.43 m (100 Hz) gives a factor of 0.058, so 17.7 dB
            // shrinks to about 1 dB; the factor reaches 1 once size ≥ λ/2.
            double sizeFactor = Math.min(1.0, 2.0 * effectiveSize / lambda);
            dB *= sizeFactor;
        }

        // dB is turned into an amplitude ratio: 20 dB gives 0.1, and the result is floored at
        // MIN_VISIBILITY so a blocked ray is never fully zero.
        float factor = (float) Math.pow(10.0, -dB / 20.0);
        return (factor < MIN_VISIBILITY) ? MIN_VISIBILITY : factor;
    }


    // -------------------------------------------------------------------------
    //  Extent helpers
    // -------------------------------------------------------------------------

    /**
     * Returns the maximum distance, measured perpendicular to the ray direction (dx, dy, dz),
     * between any two vertices of the triangle.
     */
    private static double perpendicularExtent(double[] V0, double[] V1, double[] V2,
                                              double dx, double dy, double dz) {
        double sq01 = perpDistanceSquared(V0, V1, dx, dy, dz);
        double sq02 = perpDistanceSquared(V0, V2, dx, dy, dz);
        double sq12 = perpDistanceSquared(V1, V2, dx, dy, dz);
        return Math.sqrt(Math.max(sq01, Math.max(sq02, sq12)));
    }

    /**
     * Returns the squared length of the component of (B - A) perpendicular to the
     * given direction (dx, dy, dz).
     */
    private static double perpDistanceSquared(double[] A, double[] B, double dx, double dy, double dz) {
        double vx = B[0] - A[0], vy = B[1] - A[1], vz = B[2] - A[2];
        double along = vx * dx + vy * dy + vz * dz;
        // This removes the component along d; d must be unit length for the projection to be
        // correct.
        double px = vx - along * dx, py = vy - along * dy, pz = vz - along * dz;
        return px * px + py * py + pz * pz;
    }

    /**
     * Computes the effective perpendicular extent of an occluder mesh relative to the given ray direction (dx, dy, dz).
     * Projects the 8 AABB corners onto an orthonormal (u, v) basis spanning the plane perpendicular to the direction
     * and returns the smaller of the two projected extents.
     */
    private static double meshPerpendicularExtent(OccluderMesh m, double dx, double dy, double dz) {
        // Build an orthonormal basis (u, v) for the perpendicular plane.
        double ux, uy, uz;
        // The helper vector is built from the two axes other than the dominant one, so it cannot
        // be nearly parallel to d. For a unit d with |dx| < 0.9 its length is sqrt(dy²+dz²) >
        // 0.43.
        if (Math.abs(dx) < 0.9) { ux = 0; uy = dz; uz = -dy; }
        else                    { ux = -dz; uy = 0; uz = dx; }
        double ulen = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (ulen < RAY_EPSILON) return 0.0;
        double inv = 1.0 / ulen;
        ux *= inv; uy *= inv; uz *= inv;
        double vx = dy * uz - dz * uy;
        double vy = dz * ux - dx * uz;
        double vz = dx * uy - dy * ux;

        double uMin = Double.POSITIVE_INFINITY, uMax = Double.NEGATIVE_INFINITY;
        double vMin = Double.POSITIVE_INFINITY, vMax = Double.NEGATIVE_INFINITY;
        for (int ci = 0; ci < 8; ci++) {
            double cx = (ci & 1) == 0 ? m.minX : m.maxX;
            double cy = (ci & 2) == 0 ? m.minY : m.maxY;
            double cz = (ci & 4) == 0 ? m.minZ : m.maxZ;
            double pu = cx * ux + cy * uy + cz * uz;
            double pv = cx * vx + cy * vy + cz * vz;
            if (pu < uMin) uMin = pu;
            if (pu > uMax) uMax = pu;
            if (pv < vMin) vMin = pv;
            if (pv > vMax) vMax = pv;
        }
        // Taking the smaller extent gives a conservative width; the box corners can overstate the
        // real mesh size when the ray is oblique.
        return Math.min(uMax - uMin, vMax - vMin);
    }


    // -------------------------------------------------------------------------
    //  Spatial smoothing
    // -------------------------------------------------------------------------

    /**
     * Applies a ±2 index-window mean to the visibility array.
     * Only neighbours inside this batch that belong to the same face are averaged, so no
     * smoothing ever crosses from one face into another.
     *
     * @param vis                   input per-receiver per-frequency visibility [recIdx][freqIdx]
     * @param globalReceiverFaceIds face ID per global receiver index
     * @param batchGlobalStart      global offset of this batch in the full receiver list
     * @return new smoothed array; the input is left unchanged
     */
    private static float[][] smoothVisibility(float[][] vis,
                                              long[] globalReceiverFaceIds,
                                              int batchGlobalStart) {
        int n = vis.length;
        if (n == 0) return vis;
        int freqCount = vis[0].length;
        float[][] out = new float[n][freqCount];

        for (int i = 0; i < n; i++) {
            // A neighbour is averaged only if it is in this batch and maps to the same face id.
            // Unmapped indices hold 0, so several of them next to each other are averaged
            // together.
            int gi = batchGlobalStart + i;
            // Receiver without face mapping: copied unchanged.
            if (gi >= globalReceiverFaceIds.length) {
                System.arraycopy(vis[i], 0, out[i], 0, freqCount); continue;
            }

            long fid = globalReceiverFaceIds[gi];
            int count = 1;
            float[] sum = new float[freqCount];
            System.arraycopy(vis[i], 0, sum, 0, freqCount);
            // Add the neighbours at distance 1 and 2 that are in this batch and on the same face.
            for (int k = 1; k <= 2; k++) {
                int gim = batchGlobalStart + i - k, gip = batchGlobalStart + i + k;
                if (i - k >= 0               && gim < globalReceiverFaceIds.length && globalReceiverFaceIds[gim] == fid)
                    { addInto(sum,vis[i - k]); count++; }
                if (i + k < n                && gip < globalReceiverFaceIds.length && globalReceiverFaceIds[gip] == fid)
                    { addInto(sum,vis[i + k]); count++; }
            }
            // count is between 1 and 5; at a batch or face edge the window is one-sided, for
            // example 3 entries for the first receiver.
            float inv = 1f / count;
            for (int j = 0; j < freqCount; j++) out[i][j] = sum[j] * inv;
        }
        return out;
    }

    /** Adds src[] into sum[] element-wise. */
    private static void addInto(float[] sum, float[] src) {
        for (int j = 0; j < sum.length; j++){ sum[j] += src[j];}
    }

    // -------------------------------------------------------------------------
    //  Mesh processing
    // -------------------------------------------------------------------------

    /**
     * Converts a {@link SplData.VenueFaceMesh} into a {@link OccluderMesh} ready for
     * ray-triangle intersection. Also pre-computes the shared-edge map used by the
     * boundary-band model.
     * Returns {@code null} if the mesh has no valid triangles.
     */
    private static OccluderMesh buildOccluder(SplData.VenueFaceMesh pair) {
        TriangleMesh mesh = pair.mesh();

        // Each face takes 6 ints (point/texcoord index pairs); only every other face is read.
        int faceCount = mesh.getFaces().size() / 6;
        // Reading every other face gives ceil(faceCount/2) slots. Example: 5 faces give 3
        // triangles, from faces 0, 2 and 4.
        int rawTriCount = (faceCount + 1) / 2;
        double[][] v0 = new double[rawTriCount][3], v1 = new double[rawTriCount][3], v2 = new double[rawTriCount][3];
        int[][] pIdx = new int[rawTriCount][3];
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        int t = 0;

        for (int i = 0; i < faceCount; i += 2) {
            int base = i * 6;
            int idx0 = mesh.getFaces().get(base),
                idx1 = mesh.getFaces().get(base + 2),
                idx2 = mesh.getFaces().get(base + 4);
            int p0 = idx0 * 3, p1 = idx1 * 3, p2 = idx2 * 3;
            v0[t][0] = mesh.getPoints().get(p0);     v0[t][1] = mesh.getPoints().get(p0 + 1); v0[t][2] = mesh.getPoints().get(p0 + 2);
            v1[t][0] = mesh.getPoints().get(p1);     v1[t][1] = mesh.getPoints().get(p1 + 1); v1[t][2] = mesh.getPoints().get(p1 + 2);
            v2[t][0] = mesh.getPoints().get(p2);     v2[t][1] = mesh.getPoints().get(p2 + 1); v2[t][2] = mesh.getPoints().get(p2 + 2);

            // Degenerate triangles are dropped; their slot is overwritten by the next triangle.
            if (SHADOW_DROP_DEGENERATE_TRIANGLES && triangleArea(v0[t],v1[t],v2[t]) < DEGENERATE_AREA_THRESHOLD) continue;
            pIdx[t][0] = idx0; pIdx[t][1] = idx1; pIdx[t][2] = idx2;

            for (double[] v : new double[][]{v0[t], v1[t], v2[t]}) {
                if (v[0] < minX) minX = v[0]; if (v[0] > maxX) maxX = v[0];
                if (v[1] < minY) minY = v[1]; if (v[1] > maxY) maxY = v[1];
                if (v[2] < minZ) minZ = v[2]; if (v[2] > maxZ) maxZ = v[2];
            }
            t++;
        }

        // A mesh with no valid triangles yields null, and extractOccluders drops it.
        if (t == 0) return null;
        // The arrays are trimmed to t so that v0.length equals the number of valid triangles,
        // which the triangle loops and the logging rely on.
        if (t != rawTriCount) {
            double[][] tv0 = new double[t][], tv1 = new double[t][], tv2 = new double[t][];
            int[][] tIdx = new int[t][];
            System.arraycopy(v0, 0, tv0, 0, t);
            System.arraycopy(v1, 0, tv1, 0, t);
            System.arraycopy(v2, 0, tv2, 0, t);
            System.arraycopy(pIdx, 0, tIdx, 0, t);
            v0 = tv0; v1 = tv1; v2 = tv2; pIdx = tIdx;
        }

        // Adjacency is keyed on point indices, so triangles that touch only through duplicated
        // points at the same position do not count as sharing an edge.
        boolean[][] sharedEdges = buildSharedEdgeMap(pIdx);
        return new OccluderMesh(pair.faceId(), v0, v1, v2, sharedEdges, minX, minY, minZ, maxX, maxY, maxZ);
    }

    // -------------------------------------------------------------------------
    // Shared-edge helpers
    // -------------------------------------------------------------------------

    private static boolean[][] buildSharedEdgeMap(int[][] pIdx) {
        // Single-pass HashMap: key = (lo<<32|hi) canonical undirected edge, value = count.
        Map<Long, Integer> edgeCounts = new HashMap<>(pIdx.length * 3);
        for (int[] tri : pIdx) {
            edgeCounts.merge(edgeKey(tri[0], tri[1]), 1, Integer::sum);
            edgeCounts.merge(edgeKey(tri[1], tri[2]), 1, Integer::sum);
            edgeCounts.merge(edgeKey(tri[2], tri[0]), 1, Integer::sum);
        }
        // Shared-edge matrix: edge j is shared iff its canonical key has count > 1.
        boolean[][] shared = new boolean[pIdx.length][3];
        for (int ti = 0; ti < pIdx.length; ti++) {
            int[] tri = pIdx[ti];
            // Every key looked up here was inserted in the loop above, so get never returns null.
            shared[ti][0] = edgeCounts.get(edgeKey(tri[0], tri[1])) > 1;   // edge v0→v1
            shared[ti][1] = edgeCounts.get(edgeKey(tri[1], tri[2])) > 1;   // edge v1→v2
            shared[ti][2] = edgeCounts.get(edgeKey(tri[2], tri[0])) > 1;   // edge v2→v0
        }
        return shared;
    }

    /** Canonical undirected edge key: smaller vertex index in high 32 bits, larger in low 32 bits. */
    private static long edgeKey(int a, int b) {
        int lo = Math.min(a, b), hi = Math.max(a, b);
        // Masking stops sign extension of a negative hi from overwriting the lo bits; the ordering
        // makes (a,b) and (b,a) map to the same key.
        return ((long) lo << 32) | ((long) hi & 0xFFFF_FFFFL);
    }

    /**
     * Area of the triangle: 1/2 * |cross product of two edges|.
     */
    private static double triangleArea(double[] V0, double[] V1, double[] V2) {
        double e1x = V1[0] - V0[0], e1y = V1[1] - V0[1], e1z = V1[2] - V0[2];
        double e2x = V2[0] - V0[0], e2y = V2[1] - V0[1], e2z = V2[2] - V0[2];
        double cx = e1y * e2z - e1z * e2y, cy = e1z * e2x - e1x * e2z, cz = e1x * e2y - e1y * e2x;
        return 0.5 * Math.sqrt(cx * cx + cy * cy + cz * cz);
    }

    // -------------------------------------------------------------------------
    // Ray-AABB slab test
    // -------------------------------------------------------------------------

    /**
     * Slab-method ray-AABB intersection test over [0, maxDist]. Axes with a near-zero
     * direction component are handled separately to avoid dividing by it.
     */
    private static boolean rayHitsAabb(double ox, double oy, double oz,
                                       double dx, double dy, double dz,
                                       double maxDist, OccluderMesh m) {
        // The interval is clipped to [0, maxDist], so boxes behind the cabinet or past the
        // receiver are rejected before any triangle test.
        double tmin = 0, tmax = maxDist;

        // On an axis where the ray is parallel to the slab, the ray misses unless the origin
        // already lies inside that slab.
        if (Math.abs(dx) < RAY_EPSILON) {
            if (ox < m.minX || ox > m.maxX) return false;
        } else {
            double inv = 1.0 / dx;
            double t1  = (m.minX - ox) * inv, t2 = (m.maxX - ox) * inv;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            if (t1 > tmin) tmin = t1;
            if (t2 < tmax) tmax = t2;
            if (tmin > tmax) return false;
        }

        if (Math.abs(dy) < RAY_EPSILON) {
            if (oy < m.minY || oy > m.maxY) return false;
        } else {
            double inv = 1.0 / dy;
            double t1  = (m.minY - oy) * inv, t2 = (m.maxY - oy) * inv;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            if (t1 > tmin) tmin = t1;
            if (t2 < tmax) tmax = t2;
            if (tmin > tmax) return false;
        }

        if (Math.abs(dz) < RAY_EPSILON) {
            if (oz < m.minZ || oz > m.maxZ) return false;
        } else {
            double inv = 1.0 / dz;
            double t1  = (m.minZ - oz) * inv, t2 = (m.maxZ - oz) * inv;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            if (t1 > tmin) tmin = t1;
            if (t2 < tmax) tmax = t2;
            if (tmin > tmax) return false;
        }

        return true;
    }

    // -------------------------------------------------------------------------
    // Ray-occluder intersection
    // -------------------------------------------------------------------------

    /**
     * Finds the nearest triangle intersection along the ray (ox,oy,oz) + t*(dx,dy,dz) before
     * {@code maxRayLength} minus the block tolerance, using the Möller–Trumbore algorithm.
     * Triangles are tested regardless of their orientation.
     * <p>
     * On a hit, {@code out} receives:
     * <ul>
     *     <li>{@code out[0]}: distance along the ray to the nearest blocking triangle,</li>
     *     <li>{@code out[1]}: clearance of the hit point to the nearest free edge of that triangle,</li>
     *     <li>{@code out[2]}: perpendicular extent of the hit triangle in metres.</li>
     * </ul>
     *
     * @return true when an occluder triangle is hit within the allowed distance
     */
    private static boolean isBlocked(double originX, double originY, double originZ, double dirX, double dirY, double dirZ, double maxRayLength, OccluderMesh mesh, double[] out) {
        if (!rayHitsAabb(originX, originY, originZ, dirX, dirY, dirZ, maxRayLength, mesh)) return false;

        // Example: a 40 m ray gives max(0.10, 0.005·40) = 0.20 m, so hits in the last 20 cm before
        // the receiver are ignored; below 20 m the 10 cm floor applies.
        double effectiveTolerance = SHADOW_SCALED_TOLERANCE
                ? Math.max(BLOCK_TOLERANCE_ABS, BLOCK_TOLERANCE_REL * maxRayLength)
                : BLOCK_TOLERANCE_ABS;
        // On a ray shorter than the tolerance this is negative, so no triangle can block it.
        double maxAllowedDistance = maxRayLength - effectiveTolerance;

        double verySmallLimit = maxAllowedDistance;
        int numTriangles = mesh.v0.length;

        // Track nearest blocking triangle — all fields needed to compute "out" after the loop.
        double bestT = Double.POSITIVE_INFINITY;
        double bestU = 0.0, bestV = 0.0;
        int    bestIdx = -1;
        double[] bestV0 = null, bestV1 = null, bestV2 = null;
        double bestE1x = 0, bestE1y = 0, bestE1z = 0;
        double bestE2x = 0, bestE2y = 0, bestE2z = 0;

        for (int idx = 0; idx < numTriangles; idx++) {
            // Möller–Trumbore ray-triangle intersection algorithm
            double[] V0 = mesh.v0[idx];
            double[] V1 = mesh.v1[idx];
            double[] V2 = mesh.v2[idx];

            double edge1X = V1[0] - V0[0];
            double edge1Y = V1[1] - V0[1];
            double edge1Z = V1[2] - V0[2];

            double edge2X = V2[0] - V0[0];
            double edge2Y = V2[1] - V0[1];
            double edge2Z = V2[2] - V0[2];

            double h1 = dirY * edge2Z - dirZ * edge2Y;
            double h2 = dirZ * edge2X - dirX * edge2Z;
            double h3 = dirX * edge2Y - dirY * edge2X;

            double a = edge1X * h1 + edge1Y * h2 + edge1Z * h3;

            // A near-zero determinant means the ray is parallel to the triangle plane; dividing by
            // it would blow up u, v and t.
            if (a > -RAY_EPSILON && a < RAY_EPSILON) {
                continue;
            }

            double f = 1.0 / a;

            double tx = originX - V0[0];
            double ty = originY - V0[1];
            double tz = originZ - V0[2];

            double u = f * (tx * h1 + ty * h2 + tz * h3);

            if (u < 0.0 || u > 1.0) {
                continue;
            }

            double q1 = ty * edge1Z - tz * edge1Y;
            double q2 = tz * edge1X - tx * edge1Z;
            double q3 = tx * edge1Y - ty * edge1X;

            double v = f * (dirX * q1 + dirY * q2 + dirZ * q3);

            if (v < 0.0 || u + v > 1.0) {
                continue;
            }

            double t = f * (edge2X * q1 + edge2Y * q2 + edge2Z * q3);

            // The t upper bound excludes hits within the tolerance of the receiver, so a receiver
            // lying on or just above a surface is not shadowed by that surface.
            if (t <= RAY_EPSILON || t >= verySmallLimit) {
                continue;
            }

            if (t < bestT) {
                bestT = t;
                bestU = u; bestV = v;
                bestIdx = idx;
                bestV0 = V0; bestV1 = V1; bestV2 = V2;
                bestE1x = edge1X; bestE1y = edge1Y; bestE1z = edge1Z;
                bestE2x = edge2X; bestE2y = edge2Y; bestE2z = edge2Z;
            }
        }

        if (bestIdx < 0) return false; // No blocking triangle was recorded
        // Look up boundary info from the mesh-level shared-edge map.
        // boolean[] { sharedV0V1, sharedV1V2, sharedV2V0 }:
        //   true → the edge is shared with an adjacent triangle → not a boundary.
        // Free edges (one adjacent triangle only) are the actual boundary edges.
        boolean[] sharedEdgesForBest = (mesh.sharedEdges != null) ? mesh.sharedEdges[bestIdx] : null;
        out[0] = bestT;
        out[1] = clearanceFromEdges(bestU, bestV,bestE1x, bestE1y, bestE1z,bestE2x, bestE2y, bestE2z,sharedEdgesForBest);
        out[2] = perpendicularExtent(bestV0, bestV1, bestV2, dirX, dirY, dirZ);
        return true;
    }

    /**
     * Distance from the hit point, given by its barycentric coordinates (u,v), to the nearest
     * free edge of the triangle; falls back to the nearest edge of any kind when all edges are shared.
     *
     * @param boundaryEdge {@code boolean[3]} of precomputed mesh-level shared-edge flags for the hit triangle, or
     *                     {@code null} when the mesh has no adjacency data (all edges treated as free).
     */
    private static double clearanceFromEdges(double u, double v, double e1x, double e1y, double e1z, double e2x, double e2y, double e2z, boolean[] boundaryEdge) {
        // Barycentric weights: w0 + w1 + w2 = 1.
        double w0 = 1.0 - u - v;
        double w1 = u;
        double w2 = v;

        // Twice the triangle area = |e1 × e2|
        double cx = e1y * e2z - e1z * e2y;
        double cy = e1z * e2x - e1x * e2z;
        double cz = e1x * e2y - e1y * e2x;
        double twoA = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // A near-zero area triangle gives h = 0, which puts fresnelFactor at v = 0, about 6 dB
        // before size scaling.
        if (twoA < RAY_EPSILON) return 0.0;

        double lenE1   = Math.sqrt(e1x*e1x + e1y*e1y + e1z*e1z);
        double lenE2   = Math.sqrt(e2x*e2x + e2y*e2y + e2z*e2z);
        double dx = e2x - e1x, dy = e2y - e1y, dz = e2z - e1z;
        double lenE12  = Math.sqrt(dx*dx + dy*dy + dz*dz);

        // Distance from the hit point to each edge:
        // edge V0V1 (opposite V2): w2 * twoA / lenE1
        // edge V0V2 (opposite V1): w1 * twoA / lenE2
        // edge V1V2 (opposite V0): w0 * twoA / lenE12
        double hToOppV2    = (lenE1 > RAY_EPSILON) ? w2 * (twoA / lenE1)  : Double.POSITIVE_INFINITY;
        double hToOppV1    = (lenE2 > RAY_EPSILON) ? w1 * (twoA / lenE2)  : Double.POSITIVE_INFINITY;
        double hToOppV0    = (lenE12 > RAY_EPSILON)? w0 * (twoA / lenE12) : Double.POSITIVE_INFINITY;
        double allEdgesMin = Math.min(hToOppV0, Math.min(hToOppV1, hToOppV2));

        // null flags: no adjacency data → all edges treated as free
        if (boundaryEdge == null) return allEdgesMin;

        // Only free (non-shared) edges count:
        // boundaryEdge[0] = edge v0→v1 → hToOppV2
        // boundaryEdge[1] = edge v1→v2 → hToOppV0
        // boundaryEdge[2] = edge v2→v0 → hToOppV1
        double boundaryMin = Double.POSITIVE_INFINITY;
        if (!boundaryEdge[0]) boundaryMin = Math.min(boundaryMin, hToOppV2);
        if (!boundaryEdge[1]) boundaryMin = Math.min(boundaryMin, hToOppV0);
        if (!boundaryEdge[2]) boundaryMin = Math.min(boundaryMin, hToOppV1);
        // If every edge of the hit triangle is shared, the hit lies inside a closed surface; the
        // nearest edge of any kind is used so h stays finite.
        return (boundaryMin < Double.POSITIVE_INFINITY) ? boundaryMin : allEdgesMin;

    }
}
