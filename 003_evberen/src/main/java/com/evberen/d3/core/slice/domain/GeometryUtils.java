package com.evberen.d3.core.slice.domain;

import com.evberen.d3.model.project.venue.slice.d4.BoundingBox;
import com.evberen.d3.model.project.venue.slice.d4.D4ReceiverPoint;
import com.evberen.d3.model.project.venue.slice.d4.LineSegment2D;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;

import java.util.List;

/**
 * Stateless utility class for 2D floor plan geometry calculations.
 * All methods are pure functions with no side effects.
 */
public final class GeometryUtils {

    /** Epsilon value for floating-point comparisons. */
    public static final double EPSILON = 1e-10;

    /** Default snap tolerance in metres for vertex dragging. */
    public static final double SNAP_TOLERANCE = 0.01;

    /** Minimum center-line spacing in metres between a dragged vertex and an existing vertex it would move near. */
    public static final double MIN_VERTEX_SEPARATION = 0.01;

    /** Maximum angle in degrees a segment may deviate from perpendicular to the drag axis and still count as a crossing. */
    public static final double MAX_CROSSING_DEVIATION_FROM_PERPENDICULAR_DEG = 60.0;

    private GeometryUtils() {
        // Utility class
    }

    /**
     * Result of projecting a point onto a line segment.
     *
     * @param x        projected X coordinate
     * @param z        projected Z coordinate
     * @param t        parameter along segment (0-1)
     * @param distance distance from original point to projection
     */
    public record ProjectionResult(double x, double z, double t, double distance) {
    }

    /**
     * Result of snapping a point to a line segment.
     *
     * @param x              snapped X coordinate
     * @param z              snapped Z coordinate
     * @param segmentIndex   index of the snapped segment
     * @param distance       distance from original point to snapped position
     */
    public record SnapResult(double x, double z, int segmentIndex, double distance) {
    }

    /**
     * Result of intersecting a ray with a line segment.
     *
     * @param x intersection X coordinate
     * @param z intersection Z coordinate
     * @param t parameter along the ray
     */
    public record IntersectionResult(double x, double z, double t) {
    }

    /**
     * Projects a point onto a line segment and returns the closest point,
     * the parametric position, and the perpendicular distance.
     *
     * @param px point X
     * @param pz point Z
     * @param x1 segment start X
     * @param z1 segment start Z
     * @param x2 segment end X
     * @param z2 segment end Z
     * @return projection result
     */
    public static ProjectionResult projectPointToSegment(double px, double pz,
            double x1, double z1, double x2, double z2) {
        // Segment direction vector; t below is measured in units of this vector, so t=0 is the
        // start and t=1 the end.
        double dx = x2 - x1;
        double dz = z2 - z1;

        double lengthSq = dx * dx + dz * dz;
        // Squared length is compared against EPSILON directly, so segments shorter than about 1e-5
        // m count as a single point and avoid a division by near zero.
        if (lengthSq < EPSILON) {
            // Degenerate segment (start == end)
            double dist = Math.sqrt((px - x1) * (px - x1) + (pz - z1) * (pz - z1));
            // A point-like segment projects onto its start with t fixed at 0.
            return new ProjectionResult(x1, z1, 0.0, dist);
        }

        // Calculate parametric position along segment
        double t = ((px - x1) * dx + (pz - z1) * dz) / lengthSq;

        // Clamp to segment bounds
        t = Math.max(0.0, Math.min(1.0, t));

        // Calculate closest point
        double projX = x1 + t * dx;
        double projZ = z1 + t * dz;

        // Calculate distance
        double distance = Math.sqrt((px - projX) * (px - projX) + (pz - projZ) * (pz - projZ));

        // Example: point (1,1) on segment (0,0)-(2,0) gives t=0.5, projection (1,0), distance 1;
        // point (3,1) clamps to t=1, projection (2,0), distance about 1.414.
        return new ProjectionResult(projX, projZ, t, distance);
    }

    /**
     * Finds the nearest segment to a point and projects the point onto it.
     *
     * @param px           point X
     * @param pz           point Z
     * @param userSection  the user section
     * @return snap result with the projected position
     */
    public static SnapResult snapToNearestSegment(double px, double pz, UserSection userSection) {
        // The vertex list is treated as a closed loop: segment i runs from vertex i to vertex
        // (i+1) mod n, so the last segment joins back to vertex 0.
        List<UserSectionVertex> vertices = userSection.getVertices();

        // With no vertices the loop never runs, and the result is the unmoved point with index -1
        // and distance Double.MAX_VALUE.
        int closestIndex = -1;
        double closestDist = Double.MAX_VALUE;
        double closestX = px;
        double closestZ = pz;

        for (int i = 0; i < vertices.size(); i++) {
            UserSectionVertex v1 = vertices.get(i);
            UserSectionVertex v2 = vertices.get((i + 1) % vertices.size());

            ProjectionResult proj = projectPointToSegment(px, pz,
                    v1.getX(), v1.getZ(), v2.getX(), v2.getZ());

            // Strict less-than means that when two segments are equally close, the lower index
            // wins, for example a shared corner vertex.
            if (proj.distance() < closestDist) {
                closestDist = proj.distance();
                closestIndex = i;
                closestX = proj.x();
                closestZ = proj.z();
            }
        }

        return new SnapResult(closestX, closestZ, closestIndex, closestDist);
    }

    /**
     * Finds the nearest point on the slice section if within tolerance.
     * Snaps either to the lines or to the segment endpoints only.
     *
     * @param px            point X
     * @param pz            point Z
     * @param sliceSection  list of line segments from the slice section
     * @param snapToLines   whether to snap to lines (true) or vertices only (false)
     * @param tolerance     maximum snap distance
     * @return snapped position or original if no snap occurred
     */
    public static Position2D snapToSliceSection(double px, double pz,
            List<LineSegment2D> sliceSection, boolean snapToLines, double tolerance) {
        // A null or empty section returns the point unmoved instead of snapping to nothing.
        if (sliceSection == null || sliceSection.isEmpty()) {
            return new Position2D(px, pz);
        }

        double closestDist = Double.MAX_VALUE;
        double closestX = px;
        double closestZ = pz;

        // Line mode snaps anywhere along a segment; vertex mode only to segment endpoints. Shared
        // endpoints are checked twice, which does not change the result.
        if (snapToLines) {
            // Snap to lines - find nearest point on any segment
            for (LineSegment2D seg : sliceSection) {
                ProjectionResult proj = projectPointToSegment(px, pz,
                        seg.getStart().getX(), seg.getStart().getZ(),
                        seg.getEnd().getX(), seg.getEnd().getZ());
                if (proj.distance() < closestDist) {
                    closestDist = proj.distance();
                    closestX = proj.x();
                    closestZ = proj.z();
                }
            }
        } else {
            // Snap to vertices only
            for (LineSegment2D seg : sliceSection) {
                double dx = seg.getStart().getX() - px;
                double dz = seg.getStart().getZ() - pz;
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist < closestDist) {
                    closestDist = dist;
                    closestX = seg.getStart().getX();
                    closestZ = seg.getStart().getZ();
                }

                dx = seg.getEnd().getX() - px;
                dz = seg.getEnd().getZ() - pz;
                dist = Math.sqrt(dx * dx + dz * dz);
                if (dist < closestDist) {
                    closestDist = dist;
                    closestX = seg.getEnd().getX();
                    closestZ = seg.getEnd().getZ();
                }
            }
        }

        // Apply tolerance check
        if (closestDist <= tolerance) {
            return new Position2D(closestX, closestZ);
        }
        return new Position2D(px, pz);
    }

    /**
     * Checks if a position lies within or touches any segment of the user section.
     *
     * @param pos       position to check
     * @param userSection the user section
     * @return segment index and parametric t if found, null if position is outside all segments
     */
    public static SegmentLocation findSegmentContainingPosition(Position2D pos, UserSection userSection) {
        // This uses the same closed-loop segment order and clamped projection as
        // snapToNearestSegment, but keeps squared distances to avoid a square root per segment.
        List<UserSectionVertex> vertices = userSection.getVertices();

        int bestIndex = -1;
        double bestT = 0.0;
        double bestDistSq = Double.MAX_VALUE;

        for (int i = 0; i < vertices.size(); i++) {
            UserSectionVertex v1 = vertices.get(i);
            UserSectionVertex v2 = vertices.get((i + 1) % vertices.size());

            double dx = v2.getX() - v1.getX();
            double dz = v2.getZ() - v1.getZ();
            double lengthSq = dx * dx + dz * dz;

            double t;
            if (lengthSq < EPSILON) {
                t = 0.0;
            } else {
                t = ((pos.getX() - v1.getX()) * dx + (pos.getZ() - v1.getZ()) * dz) / lengthSq;
                t = Math.max(0.0, Math.min(1.0, t));
            }

            double projX = v1.getX() + t * dx;
            double projZ = v1.getZ() + t * dz;
            double distSq = (pos.getX() - projX) * (pos.getX() - projX) +
                           (pos.getZ() - projZ) * (pos.getZ() - projZ);

            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                bestIndex = i;
                bestT = t;
            }
        }

        // Consider it "contained" if very close to a segment (within 0.01 m)
        if (bestIndex != -1 && bestDistSq <= 0.0001) {
            return new SegmentLocation(bestIndex, bestT);
        }

        return null;
    }

    /**
     * Location of a point on a segment.
     *
     * @param segmentIndex index of the segment
     * @param t            parametric position (0-1) on the segment
     */
    public record SegmentLocation(int segmentIndex, double t) {
    }

    /**
     * Constrains a drag position to be strictly horizontal or vertical
     * relative to a fixed origin by choosing the axis the pointer
     * dominates (the larger of the two deltas). Ties favour horizontal.
     *
     * @param originX fixed vertex X
     * @param originZ fixed vertex Z
     * @param px      raw pointer X
     * @param pz      raw pointer Z
     * @return the constrained position
     */
    public static Position2D constrainToAxis(double originX, double originZ, double px, double pz) {
        // Uses >= so a pointer exactly diagonal from the origin constrains horizontally.
        if (Math.abs(px - originX) >= Math.abs(pz - originZ)) {
            return new Position2D(px, originZ);
        }
        return new Position2D(originX, pz);
    }

    /**
     * Axis-constrains a drag and then refines it to the nearest
     * crossing: if a slice segment meets the constrained axis close by,
     * the drag snaps onto that crossing. The candidate's distance is
     * measured along the drag axis. Segments close to parallel with the
     * axis and crossings beyond the segment's extent are ignored, leaving
     * the result on the plain constrained axis.
     *
     * @param originX       fixed vertex X
     * @param originZ       fixed vertex Z
     * @param px            raw pointer X
     * @param pz            raw pointer Z
     * @param segments      the slice-section wall segments (null/empty OK)
     * @param snapTolerance max distance along the axis to snap
     * @return the snapped position, or the plain constrained position
     */
    public static Position2D snapAxisToCrossings(double originX, double originZ, double px, double pz,
            List<LineSegment2D> segments, double snapTolerance) {
        Position2D constrained = constrainToAxis(originX, originZ, px, pz);
        if (segments == null || segments.isEmpty()) {
            return constrained;
        }
        // This must use the same axis test as constrainToAxis, or the crossing would be computed
        // on a different axis from the constrained point.
        boolean horizontal = Math.abs(px - originX) >= Math.abs(pz - originZ);
        // fixed is the coordinate held constant by the drag, and pointerAlong is the coordinate
        // that moves.
        double fixed = horizontal ? originZ : originX;
        double pointerAlong = horizontal ? constrained.getX() : constrained.getZ();
        // Minimum |sin| between the drag direction and a segment to count
        // as a crossing, not a parallel wall: angles deviating < 60° from
        // perpendicular have |sin| > |cos 60°| = 1/2.
        double minSine = Math.cos(Math.toRadians(
                GeometryUtils.MAX_CROSSING_DEVIATION_FROM_PERPENDICULAR_DEG));
        Position2D best = null;
        // Starting bestDist at the tolerance means only crossings within snapTolerance of the
        // pointer can ever be chosen.
        double bestDist = snapTolerance;
        for (LineSegment2D seg : segments) {
            double x1 = seg.getStart().getX();
            double z1 = seg.getStart().getZ();
            double x2 = seg.getEnd().getX();
            double z2 = seg.getEnd().getZ();
            double length = Math.hypot(x2 - x1, z2 - z1);
            if (length < EPSILON) {
                continue;
            }
            // Near-parallel walls are ignored outright.
            double a1 = horizontal ? z1 : x1;
            double a2 = horizontal ? z2 : x2;
            // |a2-a1|/length is the sine of the angle between the segment and the drag axis; below
            // 0.5 the segment is within 30° of parallel. This also ensures a2 != a1, so the
            // division for t cannot be by zero.
            if (Math.abs(a2 - a1) / length < minSine) {
                continue;
            }
            // fixed ∉ [a1,a2] means only an extension of the segment would
            // cross → ignore.
            if (fixed < Math.min(a1, a2) || fixed > Math.max(a1, a2)) {
                continue;
            }
            // Example: a horizontal drag at z=2 across a segment (0,0)-(4,4) gives t=0.5 and a
            // crossing at x=2.
            double t = (fixed - a1) / (a2 - a1);
            double along = horizontal ? x1 + t * (x2 - x1) : z1 + t * (z2 - z1);
            double dist = Math.abs(along - pointerAlong);
            // Nearest along the drag axis wins; on ties the last found wins.
            if (dist <= bestDist) {
                bestDist = dist;
                best = horizontal ? new Position2D(along, fixed) : new Position2D(fixed, along);
            }
        }
        return best != null ? best : constrained;
    }

    /**
     * Result of nominating an alignment snap target: the point on the
     * drag axis to land on, and the position it aligns to.
     *
     * @param point  the point on the drag axis to snap to
     * @param target the vertex position aligned to
     */
    public record AlignmentSnap(Position2D point, Position2D target) {
    }

    /**
     * Axis-constrains a drag and then aligns it with the given snap
     * position when the pointer projection along the drag axis is within
     * tolerance of it. Returns null if out of tolerance, or if the aligned
     * point lies within SNAP_TOLERANCE of the snap position itself.
     *
     * @param originX      fixed vertex X
     * @param originZ      fixed vertex Z
     * @param px           raw pointer X
     * @param pz           raw pointer Z
     * @param snapX        candidate snapped X
     * @param snapZ        candidate snapped Z
     * @param tolerance    max pointer distance along the axis to snap
     * @return the aligned position, or null if no snap applies
     */
    public static Position2D alignAxisWith(double originX, double originZ, double px, double pz,
            double snapX, double snapZ, double tolerance) {
        Position2D constrained = constrainToAxis(originX, originZ, px, pz);
        boolean horizontal = Math.abs(px - originX) >= Math.abs(pz - originZ);
        Position2D candidate = horizontal
                ? new Position2D(snapX, originZ)
                : new Position2D(originX, snapZ);

        // Deviation is measured only along the drag axis, so the pointer's offset across the axis
        // does not count.
        double deviation = horizontal
                ? Math.abs(snapX - constrained.getX())
                : Math.abs(snapZ - constrained.getZ());
        if (deviation > tolerance) {
            return null;
        }
        // Returns null when the aligned point is already on the snap position itself, which
        // happens when the snap lies on the drag axis and alignment adds nothing beyond a plain
        // point snap.
        if (Math.hypot(candidate.getX() - snapX, candidate.getZ() - snapZ) < SNAP_TOLERANCE) {
            return null;  // no movement to make
        }
        return candidate;
    }

    /**
     * Axis-constrains a drag and aligns it to the nearest of several
     * candidate positions. The candidate whose deviation from the
     * constrained pointer along the drag axis is smallest wins, provided
     * it lies within the bounding box and is within the snap tolerance;
     * the landing point is constrained onto the drag axis so movement
     * stays purely horizontal / vertical.
     *
     * @param originX    fixed vertex X
     * @param originZ    fixed vertex Z
     * @param px         raw pointer X
     * @param pz         raw pointer Z
     * @param candidates candidate vertex positions to align against
     * @param tolerance  max pointer distance along the axis to snap
     * @param boundsMinX bounding-box minX
     * @param boundsMinZ bounding-box minZ
     * @param boundsMaxX bounding-box maxX
     * @param boundsMaxZ bounding-box maxZ
     * @return the aligned snap (landing point + matched target), or null
     */
    public static AlignmentSnap alignAxisWithNearest(double originX, double originZ, double px, double pz,
            List<Position2D> candidates, double tolerance,
            double boundsMinX, double boundsMinZ, double boundsMaxX, double boundsMaxZ) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        Position2D constrained = constrainToAxis(originX, originZ, px, pz);
        boolean horizontal = Math.abs(px - originX) >= Math.abs(pz - originZ);

        AlignmentSnap best = null;
        // A candidate must be within the tolerance; among qualifying
        // candidates an exact tie never displaces the current best.
        double bestDistance = tolerance;
        for (Position2D candidate : candidates) {
            double cx = candidate.getX();
            double cz = candidate.getZ();
            // Bounding-box validation: aligned points must lie inside the
            // bounds.
            if (cx < boundsMinX || cx > boundsMaxX || cz < boundsMinZ || cz > boundsMaxZ) {
                continue;
            }
            double deviation = horizontal
                    ? Math.abs(cx - constrained.getX())
                    : Math.abs(cz - constrained.getZ());
            // A candidate is rejected only when strictly worse, so an equal deviation reaches the
            // tie check below.
            if (deviation > bestDistance) {
                continue;
            }
            // An exact tie with the current best never displaces it, so
            // first-nominated wins. The landing point is constrained onto
            // the drag axis so movement stays purely horizontal / vertical.
            if (best == null || deviation != bestDistance) {
                bestDistance = deviation;
                Position2D landing = horizontal
                        ? new Position2D(cx, originZ)
                        : new Position2D(originX, cz);
                best = new AlignmentSnap(landing, candidate);
            }
        }
        return best;
    }

    /**
     * Returns the candidate point nearest to the pointer, or null if none
     * lies within the snap tolerance.
     *
     * @param px         raw pointer X
     * @param pz         raw pointer Z
     * @param candidates candidate snap points (e.g. every vertex)
     * @param tolerance  max distance from the pointer to snap
     * @return the nearest point within tolerance, or null
     */
    public static Position2D snapToPoints(double px, double pz, List<Position2D> candidates, double tolerance) {
        // An empty list returns null; the tolerance is inclusive, and among equal distances the
        // last candidate found wins.
        if (candidates == null) {
            return null;
        }
        Position2D nearest = null;
        double nearestDistance = tolerance;
        for (Position2D candidate : candidates) {
            double distance = Math.hypot(candidate.getX() - px, candidate.getZ() - pz);
            if (distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Returns the index of the receiver point nearest to the pointer, or
     * {@code -1} if there are none. Unlike the other snap helpers this has
     * no snap tolerance.
     *
     * @param px     raw pointer X
     * @param pz     raw pointer Z
     * @param points receiver points to consider
     * @return index of the nearest receiver point, or -1 if none
     */
    public static int findNearestReceiverPoint(double px, double pz, List<D4ReceiverPoint> points) {
        if (points == null || points.isEmpty()) {
            return -1;
        }
        // This starts at 0 and compares with strict less-than, so the first of any equally near
        // points is returned.
        int nearest = 0;
        double nearestDistanceSq = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            D4ReceiverPoint point = points.get(i);
            double dx = point.getX() - px;
            double dz = point.getZ() - pz;
            double distanceSq = dx * dx + dz * dz;
            if (distanceSq < nearestDistanceSq) {
                nearestDistanceSq = distanceSq;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * Whether a drop point sits (within SNAP_TOLERANCE) on an existing vertex,
     * optionally ignoring the vertex at {@code ignoreIndex} (the one being dragged).
     */
    public static boolean isCoincidentWithVertex(double px, double pz, List<Position2D> vertices, int ignoreIndex) {
        return findCoincidentVertex(px, pz, vertices, ignoreIndex) >= 0;
    }

    /**
     * Index of the vertex a drop point sits (within SNAP_TOLERANCE) on — optionally
     * ignoring the dragged vertex's own index — else {@code -1}.
     */
    public static int findCoincidentVertex(double px, double pz, List<Position2D> vertices, int ignoreIndex) {
        if (vertices == null) {
            return -1;
        }
        // Squared threshold of 0.01 m, matching SNAP_TOLERANCE; the comparison is strict, so
        // exactly 0.01 m is not coincident.
        double r2 = 0.0001;
        for (int i = 0; i < vertices.size(); i++) {
            // An ignoreIndex of -1, or any value outside the list, excludes nothing.
            if (i == ignoreIndex) {
                continue;
            }
            Position2D v = vertices.get(i);
            double dx = v.getX() - px;
            double dz = v.getZ() - pz;
            if (dx * dx + dz * dz < r2) {
                return i;
            }
        }
        return -1;
    }

    /**
     * {@link #findCoincidentVertex(double, double, List, int)}, reading positions
     * off a UserSection; {@code -1} if the section is null.
     */
    public static int findCoincidentVertex(double px, double pz, UserSection userSection, int ignoreIndex) {
        if (userSection == null) {
            return -1;
        }
        // Positions are copied into a new list so the list-based overload can be reused.
        return findCoincidentVertex(px, pz, userSection.getVertices().stream()
                .map(UserSectionVertex::toPosition2D).toList(), ignoreIndex);
    }

    /**
     * Keeps the dragged vertex's center at least {@code minSeparation} from
     * every other vertex by pushing the point radially out of the nearest
     * neighbour to exact separation. Returns the point unchanged when it is
     * already clear, and {@code null} when there is no usable push direction
     * or the pushed point would still be too close to another vertex.
     * {@code draggedIndex} is the dragged vertex's own index (or -1) so the
     * dragged vertex is excluded.
     */
    public static Position2D clampClearOfVertices(double px, double pz,
            UserSection userSection, int draggedIndex, double minSeparation) {
        if (userSection == null) {
            return new Position2D(px, pz);
        }
        List<UserSectionVertex> vertices = userSection.getVertices();
        UserSectionVertex nearest = null;
        // Only vertices strictly closer than minSeparation count; the closest of them becomes the
        // vertex to push away from.
        double nearestDist = minSeparation;
        for (int i = 0; i < vertices.size(); i++) {
            if (i == draggedIndex) {
                continue;
            }
            UserSectionVertex v = vertices.get(i);
            double dist = Math.hypot(px - v.getX(), pz - v.getZ());
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = v;
            }
        }
        if (nearest == null) {
            return new Position2D(px, pz); // clear of every vertex
        }
        double dx = px - nearest.getX();
        double dz = pz - nearest.getZ();
        // Falling back to the dragged vertex's current position pushes the point back toward where
        // the drag started.
        if (Math.hypot(dx, dz) < EPSILON && draggedIndex >= 0
                && draggedIndex < vertices.size()) {
            // Exactly coincident: no direction to push along. Use the
            // dragged vertex's current position as the "from" direction.
            UserSectionVertex dragged = vertices.get(draggedIndex);
            dx = dragged.getX() - nearest.getX();
            dz = dragged.getZ() - nearest.getZ();
        }
        double length = Math.hypot(dx, dz);
        if (length < EPSILON) {
            return null; // on top of a neighbour with no usable heading
        }
        // Example: nearest vertex (0,0), point (0.003,0.004), minSeparation 0.01 gives a pushed
        // point of (0.006,0.008).
        double cx = nearest.getX() + dx / length * minSeparation;
        double cz = nearest.getZ() + dz / length * minSeparation;
        // Verify the pushed point clears every vertex (other neighbours
        // may surround the nearest). Only then accept.
        double limit = minSeparation * 0.999999999;
        for (int i = 0; i < vertices.size(); i++) {
            if (i == draggedIndex) {
                continue;
            }
            UserSectionVertex v = vertices.get(i);
            if (Math.hypot(cx - v.getX(), cz - v.getZ()) < limit) {
                return null;
            }
        }
        return new Position2D(cx, cz);
    }

    /** {@link #isCoincidentWithVertex}, reading positions off a UserSection. */
    public static boolean isCoincidentWithVertex(double px, double pz, UserSection userSection, int ignoreIndex) {
        return findCoincidentVertex(px, pz, userSection, ignoreIndex) >= 0;
    }

    /**
     * Calculates the intersection point between a ray and a line segment.
     *
     * @param rayStartX ray origin X
     * @param rayStartZ ray origin Z
     * @param rayDirX   ray direction X
     * @param rayDirZ   ray direction Z
     * @param segStartX segment start X
     * @param segStartZ segment start Z
     * @param segEndX   segment end X
     * @param segEndZ   segment end Z
     * @return intersection result or null if no intersection or parallel
     */
    public static IntersectionResult raySegmentIntersection(double rayStartX, double rayStartZ,
            double rayDirX, double rayDirZ,
            double segStartX, double segStartZ, double segEndX, double segEndZ) {

        double segDx = segEndX - segStartX;
        double segDz = segEndZ - segStartZ;

        // This is the 2D cross product of the ray and segment directions; it is zero when they are
        // parallel, and a zero-length segment or ray direction is also rejected here.
        double denom = rayDirX * segDz - rayDirZ * segDx;

        // Check if parallel (or nearly parallel)
        if (Math.abs(denom) < EPSILON) {
            return null;
        }

        double dx = segStartX - rayStartX;
        double dz = segStartZ - rayStartZ;

        // Calculate parameters
        double t = (dx * segDz - dz * segDx) / denom;
        double s = (dx * rayDirZ - dz * rayDirX) / denom;

        // Check if valid (t > 0 means forward along ray, s in [0,1] means on segment)
        if (t > 0 && s >= 0 && s <= 1) {
            return new IntersectionResult(
                    rayStartX + t * rayDirX,
                    rayStartZ + t * rayDirZ,
                    t
            );
        }

        return null;
    }

    /**
     * Normalizes a 2D vector to unit length.
     *
     * @param x vector X component
     * @param z vector Z component
     * @return normalized vector [x, z] or [0, 0] if input is zero
     */
    public static double[] normalize2D(double x, double z) {
        double length = Math.sqrt(x * x + z * z);
        if (length < EPSILON) {
            return new double[]{0, 0};
        }
        return new double[]{x / length, z / length};
    }

    /**
     * Calculates which bounding box edge a ray from a point hits first.
     *
     * @param startX  ray start X
     * @param startZ  ray start Z
     * @param dirX    ray direction X (normalized)
     * @param dirZ    ray direction Z (normalized)
     * @param bbox    bounding box
     * @return the intersection point on the nearest bounding box edge
     */
    public static Position2D rayBoxIntersection(double startX, double startZ,
            double dirX, double dirZ, BoundingBox bbox) {
        double minT = Double.MAX_VALUE;
        // If no edge is hit, for example a zero direction, the result is a point 1000 direction
        // lengths along the ray.
        double hitX = startX + dirX * 1000; // fallback
        double hitZ = startZ + dirZ * 1000;

        // Check all four edges and find the nearest intersection

        // Top edge (minZ)
        if (Math.abs(dirZ) > EPSILON) {
            double t = (bbox.getMinZ() - startZ) / dirZ;
            // Requiring t > 0 skips edges behind the start and edges the start lies on; from
            // inside the box the first forward edge is returned.
            if (t > 0 && t < minT) {
                double x = startX + t * dirX;
                if (x >= bbox.getMinX() && x <= bbox.getMaxX()) {
                    minT = t;
                    hitX = x;
                    hitZ = bbox.getMinZ();
                }
            }
        }

        // Bottom edge (maxZ)
        if (Math.abs(dirZ) > EPSILON) {
            double t = (bbox.getMaxZ() - startZ) / dirZ;
            if (t > 0 && t < minT) {
                double x = startX + t * dirX;
                if (x >= bbox.getMinX() && x <= bbox.getMaxX()) {
                    minT = t;
                    hitX = x;
                    hitZ = bbox.getMaxZ();
                }
            }
        }

        // Left edge (minX)
        if (Math.abs(dirX) > EPSILON) {
            double t = (bbox.getMinX() - startX) / dirX;
            if (t > 0 && t < minT) {
                double z = startZ + t * dirZ;
                if (z >= bbox.getMinZ() && z <= bbox.getMaxZ()) {
                    minT = t;
                    hitX = bbox.getMinX();
                    hitZ = z;
                }
            }
        }

        // Right edge (maxX)
        if (Math.abs(dirX) > EPSILON) {
            double t = (bbox.getMaxX() - startX) / dirX;
            if (t > 0 && t < minT) {
                double z = startZ + t * dirZ;
                if (z >= bbox.getMinZ() && z <= bbox.getMaxZ()) {
                    minT = t;
                    hitX = bbox.getMaxX();
                    hitZ = z;
                }
            }
        }

        return new Position2D(hitX, hitZ);
    }
}
