package com.evberen.d3.core.slice.domain;

import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.ListeningHeight;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionSegment;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes extent coverage from a UserSection and start/stop positions.
 *
 * Extent is defined as an INTERVAL between the start and stop cursors,
 * and may cross section boundaries.
 *
 * Each segment is classified as inside, outside, straddling-start,
 * straddling-stop or both-markers. Straddling segments are split at the
 * marker positions; inner pieces and inside segments beyond the
 * base-AUDIENCE range become AUDIENCE, while outside pieces whose base is
 * AUDIENCE are flooded from their neighbours (or fall back to DONT_CARE).
 */
public final class CoverageExtentResolution {

    private CoverageExtentResolution() {}

    /**
     * EPSILON compares segment parameters t in the range 0 to 1. SNAP_TOLERANCE compares
     * coordinates.
     */
    private static final double EPSILON = 1e-10;
    private static final double SNAP_TOLERANCE = 0.01;

    /**
     * One output piece: a whole segment when split is null, otherwise the part of segment
     * originalIndex named by split. baseCoverage keeps the segment's original coverage while
     * coverageType is rewritten by the passes.
     */
    public static class ResolvedSegment {
        public final int originalIndex;
        public final String split;
        public final CoverageType baseCoverage;
        public CoverageType coverageType;
        public final ListeningHeight listeningHeight;
        public final Position2D start;
        public final Position2D end;
        /** Set when a piece outside the extent has base AUDIENCE coverage. */
        boolean needsFlooding;

        ResolvedSegment(int originalIndex, String split, CoverageType baseCoverage,
                        CoverageType coverageType, ListeningHeight listeningHeight,
                        Position2D start, Position2D end) {
            this.originalIndex = originalIndex;
            this.split = split;
            this.baseCoverage = baseCoverage;
            this.coverageType = coverageType;
            this.listeningHeight = listeningHeight;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Returns an empty list for a null or empty section, and the base
     * coverage per segment when a marker is missing or cannot be located
     * on the section.
     */
    public static List<ResolvedSegment> resolve(
            UserSection userSection,
            Position2D startPos,
            Position2D stopPos) {

        // A null or empty section yields an immutable empty list, whereas every other path returns
        // a mutable ArrayList.
        if (userSection == null || userSection.getSegmentCount() == 0) {
            return List.of();
        }

        int n = userSection.getVertexCount();
        List<UserSectionVertex> vertices = userSection.getVertices();
        List<UserSectionSegment> segments = userSection.getSegments();

        // Not grounded — return base coverage/listeningHeight as-is per segment.
        if (startPos == null || stopPos == null) {
            List<ResolvedSegment> result = new ArrayList<>();
            for (int i = 0; i < segments.size(); i++) {
                UserSectionSegment seg = segments.get(i);
                Position2D s = new Position2D(vertices.get(i).getX(), vertices.get(i).getZ());
                // Segment i runs from vertex i to vertex i+1, and the modulo closes the loop so
                // the last segment ends at vertex 0.
                Position2D e = new Position2D(vertices.get((i + 1) % n).getX(), vertices.get((i + 1) % n).getZ());
                result.add(new ResolvedSegment(i, null, seg.getBaseCoverage(), seg.getBaseCoverage(), seg.getListeningHeight(), s, e));
            }
            return result;
        }

        GeometryUtils.SegmentLocation startInfo = GeometryUtils.findSegmentContainingPosition(startPos, userSection);
        GeometryUtils.SegmentLocation stopInfo = GeometryUtils.findSegmentContainingPosition(stopPos, userSection);

        // A marker does not lie on any segment — fall back to base coverage.
        if (startInfo == null || stopInfo == null) {
            List<ResolvedSegment> result = new ArrayList<>();
            for (int i = 0; i < segments.size(); i++) {
                UserSectionSegment seg = segments.get(i);
                Position2D s = new Position2D(vertices.get(i).getX(), vertices.get(i).getZ());
                Position2D e = new Position2D(vertices.get((i + 1) % n).getX(), vertices.get((i + 1) % n).getZ());
                result.add(new ResolvedSegment(i, null, seg.getBaseCoverage(), seg.getBaseCoverage(), seg.getListeningHeight(), s, e));
            }
            return result;
        }

        // Both markers on one segment with the stop parameter below the start parameter means the
        // interval runs from start forward around the whole loop back to stop. For example, start
        // t = 0.7 and stop t = 0.2 on segment 3 covers the tail of 3, every other segment, and the
        // head of 3.
        boolean wrappedSameSegment = startInfo.segmentIndex() == stopInfo.segmentIndex()
                && stopInfo.t() < startInfo.t() - EPSILON;

        // Initial classification: inside, outside, straddling-start,
        // straddling-stop, or both-markers.
        String[] classifications = classifySegments(
                segments.size(), startInfo, stopInfo);

        // In that wrapped case every other segment lies between the markers, so each "outside" is
        // turned into "inside" before any splitting or flooding reads the classifications.
        if (wrappedSameSegment) {
            for (int i = 0; i < classifications.length; i++) {
                if ("outside".equals(classifications[i])) {
                    classifications[i] = "inside";
                }
            }
        }

        // Split straddling segments and build resolved pieces with base coverage.
        List<ResolvedSegment> resolved = new ArrayList<>();

        for (int i = 0; i < segments.size(); i++) {
            UserSectionSegment seg = segments.get(i);
            Position2D s = new Position2D(vertices.get(i).getX(), vertices.get(i).getZ());
            Position2D e = new Position2D(vertices.get((i + 1) % n).getX(), vertices.get((i + 1) % n).getZ());

            switch (classifications[i]) {
                case "inside", "outside":
                    resolved.add(new ResolvedSegment(i, null, seg.getBaseCoverage(), seg.getBaseCoverage(), seg.getListeningHeight(), s, e));
                    break;
                case "straddling-start":
                    double t = startInfo.t();
                    // Linear interpolation along the segment. With t = 0.25 from (0,0) to (4,8),
                    // the split point is (1,2).
                    double splitX = s.getX() + t * (e.getX() - s.getX());
                    double splitZ = s.getZ() + t * (e.getZ() - s.getZ());
                    Position2D splitPt = new Position2D(splitX, splitZ);
                    // A piece is emitted only when it is longer than EPSILON in t. A marker
                    // sitting on a vertex therefore yields a single piece instead of a zero-length
                    // one.
                    if (t > EPSILON) {
                        resolved.add(new ResolvedSegment(i, "outer-before-start", seg.getBaseCoverage(), seg.getBaseCoverage(), seg.getListeningHeight(), s, splitPt));
                    }
                    if (t < 1.0 - EPSILON) {
                        resolved.add(new ResolvedSegment(i, "inner-after-start", seg.getBaseCoverage(), seg.getBaseCoverage(), seg.getListeningHeight(), splitPt, e));
                    }
                    break;
                case "straddling-stop":
                    t = stopInfo.t();
                    splitX = s.getX() + t * (e.getX() - s.getX());
                    splitZ = s.getZ() + t * (e.getZ() - s.getZ());
                    splitPt = new Position2D(splitX, splitZ);
                    if (t > EPSILON) {
                        resolved.add(new ResolvedSegment(i, "inner-before-stop", seg.getBaseCoverage(), seg.getBaseCoverage(), seg.getListeningHeight(), s, splitPt));
                    }
                    if (t < 1.0 - EPSILON) {
                        resolved.add(new ResolvedSegment(i, "outer-after-stop", seg.getBaseCoverage(), seg.getBaseCoverage(), seg.getListeningHeight(), splitPt, e));
                    }
                    break;
                case "both-markers":
                    double tStart = startInfo.t();
                    double tStop = stopInfo.t();
                    double startX = s.getX() + tStart * (e.getX() - s.getX());
                    double startZ = s.getZ() + tStart * (e.getZ() - s.getZ());
                    double stopX = s.getX() + tStop * (e.getX() - s.getX());
                    double stopZ = s.getZ() + tStop * (e.getZ() - s.getZ());

                    // Wrapped pieces in order along the segment are: inside up to stop, an outside
                    // gap from stop to start, and inside again after start. On a segment 10 long
                    // with tStop = 0.2 and tStart = 0.7, the pieces are 2, 5 and 3 long.
                    if (wrappedSameSegment) {
                        if (tStop > EPSILON) {
                            resolved.add(new ResolvedSegment(i, "wrapped-before-stop", seg.getBaseCoverage(), seg.getBaseCoverage(), seg.getListeningHeight(), s, new Position2D(stopX, stopZ)));
                        }
                        if (tStart - tStop > EPSILON) {
                            resolved.add(new ResolvedSegment(i, "wrapped-gap", seg.getBaseCoverage(), seg.getBaseCoverage(), seg.getListeningHeight(), new Position2D(stopX, stopZ), new Position2D(startX, startZ)));
                        }
                        if (tStart < 1.0 - EPSILON) {
                            resolved.add(new ResolvedSegment(i, "wrapped-after-start", seg.getBaseCoverage(), seg.getBaseCoverage(), seg.getListeningHeight(), new Position2D(startX, startZ), e));
                        }
                    } else {
                        if (tStart > EPSILON) {
                            resolved.add(new ResolvedSegment(i, "before-both-markers", seg.getBaseCoverage(), seg.getBaseCoverage(), seg.getListeningHeight(), s, new Position2D(startX, startZ)));
                        }
                        if (tStop - tStart > EPSILON) {
                            resolved.add(new ResolvedSegment(i, "between-both-markers", seg.getBaseCoverage(), seg.getBaseCoverage(), seg.getListeningHeight(), new Position2D(startX, startZ), new Position2D(stopX, stopZ)));
                        }
                        if (tStop < 1.0 - EPSILON) {
                            resolved.add(new ResolvedSegment(i, "after-both-markers", seg.getBaseCoverage(), seg.getBaseCoverage(), seg.getListeningHeight(), new Position2D(stopX, stopZ), e));
                        }
                    }
                    break;
            }
        }

        // Flag outside segments whose base is AUDIENCE, plus outer pieces of
        // split segments that need flooding.
        applyFloodingRule(segments, classifications, resolved,
                startInfo.segmentIndex(), stopInfo.segmentIndex());

        // Expand AUDIENCE coverage when the extent start or stop falls
        // outside the base-AUDIENCE range.
        applyExpansionFlood(segments, classifications, resolved,
                startInfo.segmentIndex(), stopInfo.segmentIndex());

        // Find the first and last segment with base AUDIENCE.
        int firstBase = -1;
        int lastBase = -1;
        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i).getBaseCoverage() == CoverageType.AUDIENCE) {
                if (firstBase == -1) firstBase = i;
                lastBase = i;
            }
        }

        // Inner split pieces always become AUDIENCE; whole inside segments
        // become AUDIENCE when they lie outside the base-AUDIENCE range (or
        // there is no such range).
        for (ResolvedSegment rs : resolved) {
            String cls = classifications[rs.originalIndex];

            // Inner pieces of split segments are set here regardless of the earlier flooding, so
            // this pass overrides any neighbour coverage they adopted.
            if (isInsideSplit(rs.split)) {
                rs.coverageType = CoverageType.AUDIENCE;
            } else if ("inside".equals(cls)) {
                // firstBase < 0 means no segment has base AUDIENCE, so every whole inside segment
                // becomes AUDIENCE.
                if (firstBase < 0 || rs.originalIndex < firstBase || rs.originalIndex > lastBase) {
                    rs.coverageType = CoverageType.AUDIENCE;
                }
            }
        }

        // Pieces still flagged after flooding fall back to DONT_CARE.
        for (ResolvedSegment rs : resolved) {
            if (rs.needsFlooding) {
                rs.coverageType = CoverageType.DONT_CARE;
            }
            rs.needsFlooding = false;
        }

        return resolved;
    }

    /**
     * Computes the extent marker positions implied by a section's base
     * (original) coverage: start = first base-AUDIENCE segment's v0,
     * stop = last base-AUDIENCE segment's v1.
     *
     * Returns null when the section has no base-AUDIENCE segment at all,
     * or when the section itself is null/empty.
     */
    public static Position2D[] calculateExtentPositionsFromBase(UserSection userSection) {
        if (userSection == null || userSection.getSegmentCount() == 0) {
            return null;
        }
        int firstAudience = -1;
        int lastAudience = -1;
        List<UserSectionSegment> segments = userSection.getSegments();
        List<UserSectionVertex> vertices = userSection.getVertices();
        int n = vertices.size();
        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i).getBaseCoverage() == CoverageType.AUDIENCE) {
                if (firstAudience == -1) firstAudience = i;
                lastAudience = i;
            }
        }
        if (firstAudience == -1) {
            return null;
        }
        // A segment's start vertex shares its index. With 5 vertices and lastAudience = 4, the
        // stop position is vertex 0.
        Position2D start = new Position2D(vertices.get(firstAudience).getX(), vertices.get(firstAudience).getZ());
        Position2D stop = new Position2D(vertices.get((lastAudience + 1) % n).getX(), vertices.get((lastAudience + 1) % n).getZ());
        return new Position2D[] { start, stop };
    }

    /**
     * True when {@code sliceModel}'s extent marker positions still correspond
     * to the base (original) coverage of its {@code userSection}, within
     * {@link #SNAP_TOLERANCE} on both axes.
     *
     * Also true if both markers are missing, only one marker is set, the
     * {@code userSection} is null, or it has no base-AUDIENCE segment.
     */
    public static boolean areExtentPositionsTracking(D4SliceModel sliceModel) {
        if (sliceModel.getStartCoverageExtentPosition() == null
                && sliceModel.getStopCoverageExtentPosition() == null) {
            // With no markers at all there is nothing to compare, so this reports tracking.
            return true;
        }

        if (sliceModel.getUserSection() == null) return true;
        
        Position2D[] baseDerived = calculateExtentPositionsFromBase(sliceModel.getUserSection());
        if (baseDerived == null) return true;
        
        if (sliceModel.getStartCoverageExtentPosition() == null || sliceModel.getStopCoverageExtentPosition() == null) {
            return true;
        }
        
        // The comparison is strict and per axis. A marker 0.005 off on both X and Z still matches,
        // while one exactly 0.01 off does not.
        boolean startMatch = Math.abs(sliceModel.getStartCoverageExtentPosition().getX() - baseDerived[0].getX()) < SNAP_TOLERANCE
                && Math.abs(sliceModel.getStartCoverageExtentPosition().getZ() - baseDerived[0].getZ()) < SNAP_TOLERANCE;
        boolean stopMatch = Math.abs(sliceModel.getStopCoverageExtentPosition().getX() - baseDerived[1].getX()) < SNAP_TOLERANCE
                && Math.abs(sliceModel.getStopCoverageExtentPosition().getZ() - baseDerived[1].getZ()) < SNAP_TOLERANCE;
        return startMatch && stopMatch;
    }

    private static String[] classifySegments(
            int count, GeometryUtils.SegmentLocation startInfo, GeometryUtils.SegmentLocation stopInfo) {
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            // isStart is true only when both markers share segment i, which is why the
            // both-markers check comes first. isStart2 marks the start segment alone.
            boolean isStart = (i == startInfo.segmentIndex())
                    && (i == stopInfo.segmentIndex());
            boolean isStop = (i == stopInfo.segmentIndex());
            boolean isStart2 = (i == startInfo.segmentIndex());

            if (isStart && isStop) {
                result[i] = "both-markers";
            } else if (isStart2) {
                result[i] = "straddling-start";
            } else if (isStop) {
                result[i] = "straddling-stop";
            } else {
                // Determine if this segment is between the two markers.
                // Walk the wrap from startSegment to stopSegment.
                boolean between;
                // Non-wrapping example: start on 2 and stop on 5 makes segments 3 and 4 inside.
                // Wrapping example with 7 segments: start on 5 and stop on 2 makes 6, 0 and 1
                // inside.
                if (stopInfo.segmentIndex() >= startInfo.segmentIndex()) {
                    between = (i > startInfo.segmentIndex() && i < stopInfo.segmentIndex());
                } else {
                    // Wraps: start after stop
                    between = (i > startInfo.segmentIndex() || i < stopInfo.segmentIndex());
                }
                result[i] = between ? "inside" : "outside";
            }
        }
        return result;
    }

    private static void applyFloodingRule(
            List<UserSectionSegment> segments,
            String[] classifications,
            List<ResolvedSegment> resolved,
            int startIdx, int stopIdx) {
        // Flag outside segments whose base is AUDIENCE.
        for (ResolvedSegment rs : resolved) {
            String cls = classifications[rs.originalIndex];
            CoverageType base = segments.get(rs.originalIndex).getBaseCoverage();
            if ("outside".equals(cls) && base == CoverageType.AUDIENCE) {
                rs.needsFlooding = true;
            }
            // Also flag outer pieces of split segments whose original base
            // is AUDIENCE.
            if (rs.split != null && base == CoverageType.AUDIENCE
                    && ("outer-before-start".equals(rs.split) || "outer-after-stop".equals(rs.split)
                        || "before-both-markers".equals(rs.split) || "after-both-markers".equals(rs.split)
                        || "wrapped-gap".equals(rs.split))) {
                rs.needsFlooding = true;
            }
        }

        // Sort resolved by originalIndex then split-order so flooding
        // neighbors are adjacent in iteration order.
        resolved.sort((a, b) -> {
            if (a.originalIndex != b.originalIndex) return Integer.compare(a.originalIndex, b.originalIndex);
            return Integer.compare(splitOrder(a.split), splitOrder(b.split));
        });

        // Flood backward from the first inside segment, and forward from
        // the last inside segment.
        int n = resolved.size();
        // Positions here index the sorted piece list, not segment indices. Inside means a whole
        // inside segment or an inner split piece.
        int firstInside = -1, lastInside = -1;
        for (int i = 0; i < n; i++) {
            String cls = classifications[resolved.get(i).originalIndex];
            boolean inside = "inside".equals(cls) || isInsideSplit(resolved.get(i).split);
            if (inside) {
                if (firstInside == -1) firstInside = i;
                lastInside = i;
            }
        }

        // Backward flood: pieces before firstInside take the coverage of the
        // nearest preceding unflagged piece.
        if (firstInside >= 0) {
            for (int i = 0; i < firstInside; i++) {
                if (resolved.get(i).needsFlooding) {
                    for (int j = i - 1; j >= 0; j--) {
                        if (!resolved.get(j).needsFlooding) {
                            resolved.get(i).coverageType = resolved.get(j).coverageType;
                            resolved.get(i).needsFlooding = false;
                            break;
                        }
                    }
                }
            }
        }

        // Forward flood: pieces after lastInside take the coverage of the
        // nearest following unflagged piece.
        if (lastInside >= 0) {
            // This mirrors the backward flood: a flagged piece with no unflagged piece after it
            // stays flagged.
            for (int i = n - 1; i > lastInside; i--) {
                if (resolved.get(i).needsFlooding) {
                    for (int j = i + 1; j < n; j++) {
                        if (!resolved.get(j).needsFlooding) {
                            resolved.get(i).coverageType = resolved.get(j).coverageType;
                            resolved.get(i).needsFlooding = false;
                            break;
                        }
                    }
                }
            }
        }

        // Inner pieces of the marker segments whose base is not AUDIENCE
        // adopt the coverage of their neighbour (wrapping around the list):
        // the following piece for inner-after-start, the preceding piece for
        // inner-before-stop.
        for (int i = 0; i < n; i++) {
            ResolvedSegment rs = resolved.get(i);
            if ("inner-after-start".equals(rs.split) && rs.baseCoverage != CoverageType.AUDIENCE) {
                int step = 1;
                if (step < n) {
                    int j = (i + step) % n;
                    rs.coverageType = resolved.get(j).coverageType;
                }
            }
            if ("inner-before-stop".equals(rs.split) && rs.baseCoverage != CoverageType.AUDIENCE) {
                int step = 1;
                if (step < n) {
                    int j = (i - step + n) % n;
                    rs.coverageType = resolved.get(j).coverageType;
                }
            }
        }
    }

    /**
     * When extent start or stop falls on a segment outside the base-AUDIENCE
     * range (i.e., the extent is wider than base coverage), flood AUDIENCE
     * coverage between the extent edge and the base-AUDIENCE range.
     */
    private static void applyExpansionFlood(
            List<UserSectionSegment> segments,
            String[] classifications,
            List<ResolvedSegment> resolved,
            int startMarkerIdx, int stopMarkerIdx) {

        // Find base-AUDIENCE range.
        int firstBase = -1;
        int lastBase = -1;
        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i).getBaseCoverage() == CoverageType.AUDIENCE) {
                if (firstBase == -1) firstBase = i;
                lastBase = i;
            }
        }
        if (firstBase == -1) return; // no base-AUDIENCE at all

        int segCount = segments.size();

        // --- Expand start: the start marker lies before the base-AUDIENCE
        //     range. Flood from startMarkerIdx to firstBase in the forward
        //     direction. ---
        boolean startExpanded = startMarkerIdx < firstBase
                || (startMarkerIdx > stopMarkerIdx && startMarkerIdx > firstBase);

        if (startExpanded) {
            // Flood forward from (startMarkerIdx + 1) to (firstBase - 1).
            for (int idx = (startMarkerIdx + 1) % segCount; idx != firstBase; idx = (idx + 1) % segCount) {
                // Only flood "inside" segments (not "outside" or "straddling").
                if ("inside".equals(classifications[idx])) {
                    for (ResolvedSegment rs : resolved) {
                        if (rs.originalIndex == idx) {
                            rs.coverageType = CoverageType.AUDIENCE;
                        }
                    }
                }
            }
            // Also force the inner-after-start half of the start segment
            // to AUDIENCE.
            for (ResolvedSegment rs : resolved) {
                if (rs.originalIndex == startMarkerIdx && "inner-after-start".equals(rs.split)
                        && rs.baseCoverage != CoverageType.AUDIENCE) {
                    rs.coverageType = CoverageType.AUDIENCE;
                }
            }
        }

        // --- Expand stop: the stop marker lies after the base-AUDIENCE
        //     range. Flood forward from the segment after lastBase up to
        //     stopMarkerIdx. ---
        boolean stopExpanded = stopMarkerIdx > lastBase
                || (stopMarkerIdx < startMarkerIdx && stopMarkerIdx < lastBase);

        if (stopExpanded) {
            // The walk starts after lastBase and stops on the stop marker's segment, which is
            // handled separately below. When lastBase + 1 equals stopMarkerIdx it runs zero times.
            for (int idx = (lastBase + 1) % segCount; idx != stopMarkerIdx; idx = (idx + 1) % segCount) {
                if ("inside".equals(classifications[idx])) {
                    for (ResolvedSegment rs : resolved) {
                        if (rs.originalIndex == idx) {
                            rs.coverageType = CoverageType.AUDIENCE;
                        }
                    }
                }
            }
            // Also fix the inner-before-stop half of the stop segment.
            for (ResolvedSegment rs : resolved) {
                if (rs.originalIndex == stopMarkerIdx && "inner-before-stop".equals(rs.split)
                        && rs.baseCoverage != CoverageType.AUDIENCE) {
                    rs.coverageType = CoverageType.AUDIENCE;
                }
            }
        }
    }

    /**
     * A null split means a whole segment, and it ranks 0. Each segment produces either one whole
     * piece or split pieces, never both.
     */
    private static int splitOrder(String split) {
        if (split == null) return 0;
        return switch (split) {
            case "outer-before-start", "before-both-markers", "wrapped-before-stop" -> 0;
            case "inner-after-start", "between-both-markers", "inner-before-stop", "wrapped-gap" -> 1;
            case "outer-after-stop", "after-both-markers", "wrapped-after-start" -> 2;
            default -> 0;
        };
    }

    /**
     * The wrapped-before-stop and wrapped-after-start pieces are inside the extent, while
     * wrapped-gap is not.
     */
    private static boolean isInsideSplit(String split) {
        if (split == null) return false;
        return switch (split) {
            case "inner-after-start", "inner-before-stop", "between-both-markers",
                 "wrapped-before-stop", "wrapped-after-start" -> true;
            default -> false;
        };
    }
}
