package com.evberen.d3.core.slice.matlab;

import com.evberen.common.preset.xsd.slice.recpoints.AudienceDefParamsType;
import com.evberen.common.preset.xsd.slice.recpoints.AvoidDefParamsType;
import com.evberen.common.preset.xsd.slice.recpoints.BaseSamplingChoiceType;
import com.evberen.common.preset.xsd.slice.recpoints.CoverageTypeEnum;
import com.evberen.common.preset.xsd.slice.recpoints.DontCareDefParamsType;
import com.evberen.common.preset.xsd.slice.recpoints.HardAvoidDefParamsType;
import com.evberen.common.preset.xsd.slice.recpoints.HeightOffsetTypeEnum;
import com.evberen.common.preset.xsd.slice.recpoints.LineSegmentType;
import com.evberen.common.preset.xsd.slice.recpoints.Point2DType;
import com.evberen.common.preset.xsd.slice.recpoints.SliceRecPoints;
import com.evberen.common.preset.xsd.slice.recpoints.UniformSamplingParamsType;
import com.evberen.d3.core.slice.domain.CoverageExtentResolution;
import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.ListeningHeight;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.ReferencePosition;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionSegment;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;

import java.util.List;

/**
 * Marshals an {@link D4SliceModel} into the XJC-generated {@link SliceRecPoints}
 * JAXB type required by the MATLAB slice engine.
 *
 * <h3>Coordinate handling</h3>
 * <p>MATLAB expects <em>relative</em> coordinates: all positions minus the source
 * origin. Use {@link #marshal(D4SliceModel)} (offset = 0) for saving a preset,
 * or {@link #marshalForSolve(D4SliceModel)} (source position offset) for a solve payload.
 *
 * <h3>Listening heights</h3>
 * <p>Each line segment carries the {@link ListeningHeight} type and value of its
 * coverage interval, copied unchanged from the model.
 * {@link #marshalForSplaySolve} additionally lifts the coverage extents to the
 * listening height of the AUDIENCE segment they lie on.
 *
 * <h3>Default sampling parameters</h3>
 * <p>The preset XSD requires a resolution per coverage type. Defaults:
 * <ul>
 *   <li>Audience: 0.25 m</li>
 *   <li>Avoid: 0.5 m</li>
 *   <li>Hard Avoid: 0.25 m</li>
 *   <li>Don't Care: 1.0 m</li>
 * </ul>
 * These apply at the default level and are copied into each line segment.
 */
public final class D4SliceRecPointsMarshaller {

    // ==================== DEFAULT SAMPLING RESOLUTIONS ====================

    static final double AUDIENCE_RESOLUTION = 0.25;
    /**
     * Hard-avoid zones are sampled as finely as audience zones, at twice the density of plain
     * avoid zones.
     */
    static final double AVOID_RESOLUTION = 0.5;
    static final double HARD_AVOID_RESOLUTION = 0.25;
    /**
     * Don't-care zones get the coarsest grid, one point per metre, since no constraint applies
     * there.
     */
    static final double DONT_CARE_RESOLUTION = 1.0;

    // ==================== CONSTRUCTOR ====================

    private D4SliceRecPointsMarshaller() {
        // Static utility class
    }

    // ==================== MARSHAL (SAVE) ====================

    /**
     * Marshals an {@link D4SliceModel} into {@link SliceRecPoints} for
     * preset save. No coordinate offset is applied (everything stays absolute),
     * and no height offset is applied (heights stay relative to Z=0).
     *
     * @param sliceModel the slice 2D model to marshal; must not be {@code null}
     * @return a JAXB-annotated {@link SliceRecPoints}
     * @throws NullPointerException if {@code sliceModel} is {@code null}
     */
    public static SliceRecPoints marshal(D4SliceModel sliceModel) {
        Position2D sourcePos = sliceModel.getSourcePosition();
        // Offset is zero, so the source, extents and segments keep the model's absolute
        // coordinates.
        return marshalInternal(sliceModel, 0.0, 0.0, sourcePos, false);
    }

    // ==================== MARSHAL FOR SOLVE ====================

    /**
     * Marshals an {@link D4SliceModel} into {@link SliceRecPoints} for
     * a MATLAB solve call. All coordinates are offset by the source position;
     * listening height values are passed through unchanged.
     *
     * @param sliceModel the slice 2D model to marshal; must not be {@code null}
     * @return a JAXB-annotated {@link SliceRecPoints} with source-relative coordinates
     * @throws NullPointerException if {@code sliceModel} is {@code null}
     */
    public static SliceRecPoints marshalForSolve(D4SliceModel sliceModel) {
        Position2D sourcePos = sliceModel.getSourcePosition();
        // A missing source position means no offset, so solve coordinates then equal the absolute
        // ones.
        double offsetX = (sourcePos != null) ? sourcePos.getX() : 0.0;
        double offsetZ = (sourcePos != null) ? sourcePos.getZ() : 0.0;
        return marshalInternal(sliceModel, offsetX, offsetZ, sourcePos, false);
    }

    /**
     * Marshals an {@link D4SliceModel} for a splay MATLAB solve call. Same as
     * {@link #marshalForSolve(D4SliceModel)} but also lifts the coverage extents
     * (covStart / covStop) to the {@link ListeningHeight} of whichever AUDIENCE
     * segment each extent point sits on.
     *
     * @param sliceModel the slice 2D model to marshal; must not be {@code null}
     * @return a JAXB-annotated {@link SliceRecPoints} with height-lifted extents
     * @throws NullPointerException if {@code sliceModel} is {@code null}
     */
    public static SliceRecPoints marshalForSplaySolve(D4SliceModel sliceModel) {
        Position2D sourcePos = sliceModel.getSourcePosition();
        double offsetX = (sourcePos != null) ? sourcePos.getX() : 0.0;
        double offsetZ = (sourcePos != null) ? sourcePos.getZ() : 0.0;
        // Only this entry point passes true, so only splay payloads carry height-lifted extents.
        return marshalInternal(sliceModel, offsetX, offsetZ, sourcePos, true);
    }

    // ==================== INTERNAL ====================

    /**
     * Builds {@link SliceRecPoints} from the slice model.
     *
     * <p><b>Coordinate offset convention:</b> when {@code offsetX}/{@code offsetZ}
     * are zero (user-visible coordinates), the marshalled values are the absolute
     * {@code Double} coordinates of the slice's position fields. When they equal the
     * source position, the values are slice-relative deltas relative to the source.
     *
     * @param sliceModel          the slice model to marshal
     * @param offsetX             X offset subtracted from every coordinate
     * @param offsetZ             Z offset subtracted from every coordinate
     * @param rawSourcePos        the slice's raw source position (or {@code null})
     * @param liftExtentsToListeningHeight
     *                            if {@code true}, lift covStart/covStop to the
     *                            listening height of the AUDIENCE segment they sit
     *                            on (splay export); if {@code false}, raw
     *                            coordinates are preserved
     */
    private static SliceRecPoints marshalInternal(
            D4SliceModel sliceModel,
            double offsetX, double offsetZ,
            Position2D rawSourcePos,
            boolean liftExtentsToListeningHeight) {

        // A new object is built on every call, so callers never share marshalled state.
        SliceRecPoints rp = new SliceRecPoints();

        // Source position
        rp.setSourcePos(point2D(
                rawSourcePos != null ? rawSourcePos.getX() - offsetX : 0.0,
                rawSourcePos != null ? rawSourcePos.getZ() - offsetZ : 0.0
        ));

        // Coverage extent
        Position2D covStart = sliceModel.getStartCoverageExtentPosition();
        Position2D covStop = sliceModel.getStopCoverageExtentPosition();
        // A missing extent or reference point collapses onto the source, or onto (0, 0) with no
        // source, so the payload never holds a null point.
        Position2D fallback = (rawSourcePos != null) ? rawSourcePos : new Position2D(0, 0);
        Position2D resolvedStart = (covStart != null) ? covStart : fallback;
        Position2D resolvedStop = (covStop != null) ? covStop : fallback;

        // Lifting must come before the offset subtraction, because the segment search works in
        // absolute model coordinates.
        if (liftExtentsToListeningHeight) {
            resolvedStart = liftToListeningHeight(resolvedStart, sliceModel.getUserSection());
            resolvedStop = liftToListeningHeight(resolvedStop, sliceModel.getUserSection());
        }

        // With a source at (2, 1) and an extent at (10, 3), the solve payload sends "8.0 2.0".
        rp.setCovStart(toRelPoint2D(resolvedStart, offsetX, offsetZ));
        rp.setCovStop(toRelPoint2D(resolvedStop, offsetX, offsetZ));

        // Reference position
        ReferencePosition ref = sliceModel.getReferencePosition();
        // The mix position shares the extent fallback, so a missing reference lands on the source.
        Position2D refPos = (ref != null) ? ref.toPosition2D() : fallback;
        rp.setMixPos(toRelPoint2D(refPos, offsetX, offsetZ));

        // Default sampling params
        setDefaultSamplingParameters(rp);

        // Line segments: one per contiguous coverage interval
        setLineSegmentsResolved(rp, sliceModel, offsetX, offsetZ);

        // The defaults must be set before the line segments, because each segment copies its
        // parameters from them.
        return rp;
    }

    /**
     * Sets default uniform sampling parameters for each coverage type.
     *
     * <p>These act as fallback defaults when no per-segment resolution is specified.
     */
    private static void setDefaultSamplingParameters(SliceRecPoints rp) {
        // AUDIENCE
        AudienceDefParamsType audience = new AudienceDefParamsType();
        audience.setUniformSamplingParams(uniformParams(AUDIENCE_RESOLUTION));
        rp.setAudienceDefParams(audience);

        // AVOID
        AvoidDefParamsType avoid = new AvoidDefParamsType();
        avoid.setUniformSamplingParams(uniformParams(AVOID_RESOLUTION));
        rp.setAvoidDefParams(avoid);

        // HARD_AVOID
        HardAvoidDefParamsType hardAvoid = new HardAvoidDefParamsType();
        hardAvoid.setUniformSamplingParams(uniformParams(HARD_AVOID_RESOLUTION));
        rp.setHardAvoidDefParams(hardAvoid);

        // DONT_CARE
        DontCareDefParamsType dontCare = new DontCareDefParamsType();
        dontCare.setUniformSamplingParams(uniformParams(DONT_CARE_RESOLUTION));
        rp.setDontCareDefParams(dontCare);
    }

    /**
     * Builds {@code <lineSegments>} from the slice model's coverage extent.
     * Uses {@link CoverageExtentResolution} to decompose the extent into
     * contiguous same-type intervals, then creates one {@link LineSegmentType}
     * per interval.
     */
    private static void setLineSegmentsResolved(SliceRecPoints rp,
                                                 D4SliceModel sliceModel,
                                                 double offsetX, double offsetZ) {
        // The raw model extents are passed here, not the fallback or lifted ones, so a null extent
        // is handled by the resolver.
        List<CoverageExtentResolution.ResolvedSegment> resolved =
                CoverageExtentResolution.resolve(
                        sliceModel.getUserSection(),
                        sliceModel.getStartCoverageExtentPosition(),
                        sliceModel.getStopCoverageExtentPosition()
                );

        SliceRecPoints.LineSegments lineSegments = new SliceRecPoints.LineSegments();
        for (CoverageExtentResolution.ResolvedSegment rs : resolved) {
            LineSegmentType lst = new LineSegmentType();
            lst.setStartPoint(toRelPoint2D(rs.start, offsetX, offsetZ));
            lst.setEndPoint(toRelPoint2D(rs.end, offsetX, offsetZ));
            lst.setCoverageType(toCoverageTypeEnum(rs.coverageType));
            lst.setHeightOffsetType(toHeightOffsetTypeEnum(rs.listeningHeight));
            // Only the height type and value go to MATLAB; the segment geometry itself is not
            // lifted.
            lst.setHeightOffsetValue(rs.listeningHeight.getValue());

            copyDefaultSamplingParams(lst, rs.coverageType, rp);
            lineSegments.getSegment().add(lst);
        }
        rp.setLineSegments(lineSegments);
    }

    /**
     * Copies the default sampling parameters for the given coverage type into the
     * line segment, so MATLAB can use them directly.
     */
    private static void copyDefaultSamplingParams(LineSegmentType lst,
                                                    CoverageType ct,
                                                    SliceRecPoints rp) {
        // The switch has no default branch, so adding a CoverageType without a case here fails to
        // compile.
        BaseSamplingChoiceType defParams = switch (ct) {
            case AUDIENCE -> rp.getAudienceDefParams();
            case AVOID -> rp.getAvoidDefParams();
            case HARD_AVOID -> rp.getHardAvoidDefParams();
            case DONT_CARE -> rp.getDontCareDefParams();
        };

        // Copy whichever sampling method is set (uniform is the default)
        if (defParams.getUniformSamplingParams() != null) {
            // A fresh uniform object is made per segment so JAXB never shares one element between
            // parents; the other two sampling types are shared by reference.
            UniformSamplingParamsType copy = new UniformSamplingParamsType();
            copy.setResolution(defParams.getUniformSamplingParams().getResolution());
            lst.setUniformSamplingParams(copy);
        }
        if (defParams.getDistanceBasedSamplingParams() != null) {
            lst.setDistanceBasedSamplingParams(defParams.getDistanceBasedSamplingParams());
        }
        if (defParams.getAdaptiveSamplingParams() != null) {
            lst.setAdaptiveSamplingParams(defParams.getAdaptiveSamplingParams());
        }
    }

    // ==================== MAPPING HELPERS ====================

    /**
     * Maps UI {@link CoverageType} to XSD {@link CoverageTypeEnum}.
     */
    static CoverageTypeEnum toCoverageTypeEnum(CoverageType ct) {
        return switch (ct) {
            case AUDIENCE -> CoverageTypeEnum.AUDIENCE;
            case AVOID -> CoverageTypeEnum.AVOID;
            case HARD_AVOID -> CoverageTypeEnum.HARD_AVOID;
            case DONT_CARE -> CoverageTypeEnum.DONT_CARE;
        };
    }

    /**
     * Maps UI {@link ListeningHeight} to XSD {@link HeightOffsetTypeEnum}.
     */
    static HeightOffsetTypeEnum toHeightOffsetTypeEnum(ListeningHeight lh) {
        // SEATING maps to the XSD name SEATED; the two enums differ in that one spelling.
        return switch (lh.getType()) {
            case STANDING -> HeightOffsetTypeEnum.STANDING;
            case SEATING -> HeightOffsetTypeEnum.SEATED;
            case CUSTOM -> HeightOffsetTypeEnum.CUSTOM;
        };
    }

    // ==================== SPLAY-LIFT HELPERS ====================

    /**
     * Returns {@code pos} with its Z coordinate lifted by the
     * {@link ListeningHeight} of the AUDIENCE user-section segment the point lies
     * on (within a tight tolerance). If no such segment is found, the position is
     * returned unchanged.
     */
    private static Position2D liftToListeningHeight(Position2D pos,
                                                    UserSection userSection) {
        // A null, empty or segment-less user section leaves the point unchanged and never throws.
        if (pos == null || userSection == null || userSection.getSegmentCount() == 0) {
            return pos;
        }
        Integer audienceSegIdx = findAudienceSegmentNear(pos, userSection);
        if (audienceSegIdx == null) {
            return pos;
        }
        // The lift adds the listening height to Z, so a point at Z = 2 on a 1.2 m audience segment
        // becomes Z = 3.2.
        double lh = userSection.getSegments().get(audienceSegIdx).getListeningHeight().getValue();
        return new Position2D(pos.getX(), pos.getZ() + lh);
    }

    /**
     * Returns the index of the AUDIENCE segment whose distance to {@code pos}
     * is within 1 cm (closest one wins), or {@code null} if no segment qualifies.
     */
    private static Integer findAudienceSegmentNear(Position2D pos,
                                                    UserSection userSection) {
        List<UserSectionSegment> segments = userSection.getSegments();
        List<UserSectionVertex> vertices = userSection.getVertices();
        int n = vertices.size();
        // 1e-4 is the square of 0.01 m, so distances are compared squared without a square root.
        double tolSq = 1e-4;  // 1 cm tolerance

        int bestIdx = -1;
        double bestDistSq = Double.MAX_VALUE;
        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i).getBaseCoverage() != CoverageType.AUDIENCE) continue;
            UserSectionVertex v1 = vertices.get(i);
            // The modulo wraps the last segment back to vertex 0, which treats the section as a
            // closed polygon.
            UserSectionVertex v2 = vertices.get((i + 1) % n);
            double dx = v2.getX() - v1.getX();
            double dz = v2.getZ() - v1.getZ();
            double lenSq = dx * dx + dz * dz;
            // A degenerate segment shorter than 1e-5 m is treated as its first vertex, avoiding a
            // division by near-zero.
            double t = (lenSq < 1e-10)
                    ? 0.0
                    : Math.max(0, Math.min(1, ((pos.getX() - v1.getX()) * dx +
                            (pos.getZ() - v1.getZ()) * dz) / lenSq));
            double projX = v1.getX() + t * dx;
            double projZ = v1.getZ() + t * dz;
            double distSq = (pos.getX() - projX) * (pos.getX() - projX) +
                    (pos.getZ() - projZ) * (pos.getZ() - projZ);
            // The strict less-than keeps the lower index when two segments are equally near, such
            // as at a shared vertex.
            if (distSq <= tolSq && distSq < bestDistSq) {
                bestDistSq = distSq;
                bestIdx = i;
            }
        }
        return bestIdx == -1 ? null : bestIdx;
    }

    // ==================== CONVERSION HELPERS ====================

    /**
     * Converts a {@link Position2D} to a {@link Point2DType} with coordinates
     * offset by the given deltas.
     */
    static Point2DType toRelPoint2D(Position2D pos, double offsetX, double offsetZ) {
        // Every caller must pass a non-null position here.
        return point2D(pos.getX() - offsetX, pos.getZ() - offsetZ);
    }

    /**
     * Creates a {@link Point2DType} from two {@code double} coordinates.
     * No offset applied — {@code value = "x z"}.
     */
    private static Point2DType point2D(double x, double z) {
        Point2DType pt = new Point2DType();
        // The point is written as Java's Double text joined by one space, so 1 becomes "1.0".
        pt.setValue(x + " " + z);
        return pt;
    }

    /**
     * Creates a {@link UniformSamplingParamsType} with the given resolution.
     */
    private static UniformSamplingParamsType uniformParams(double resolution) {
        UniformSamplingParamsType p = new UniformSamplingParamsType();
        p.setResolution(resolution);
        return p;
    }
}
