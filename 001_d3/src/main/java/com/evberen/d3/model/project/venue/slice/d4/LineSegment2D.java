package com.evberen.d3.model.project.venue.slice.d4;

import java.util.Objects;

/**
 * A 2D line segment projected onto a section plane.
 *
 * <p>Each segment has a start and end position and an optional face identifier.
 */
public final class LineSegment2D {

    private final Position2D start;
    private final Position2D end;

    /** Optional identifier linking this segment to a face. */
    private final String faceId;

    /**
     * Creates a line segment without a face identifier.
     *
     * @param start the start position
     * @param end   the end position
     */
    public LineSegment2D(Position2D start, Position2D end) {
        // A segment made this way has a null face id, which equals and toString treat as "no
        // face".
        this(start, end, null);
    }

    /**
     * Creates a line segment with a face identifier.
     *
     * @param start  the start position
     * @param end    the end position
     * @param faceId optional face identifier
     */
    public LineSegment2D(Position2D start, Position2D end, String faceId) {
        // Both ends are required; the face id may be null.
        this.start = Objects.requireNonNull(start);
        this.end = Objects.requireNonNull(end);
        this.faceId = faceId;
    }

    /** Returns the start position. */
    public Position2D getStart() { return start; }

    /** Returns the end position. */
    public Position2D getEnd() { return end; }

    /** Returns the optional face identifier, or {@code null}. */
    public String getFaceId() { return faceId; }

    /** Returns the length of this segment. */
    public double length() {
        // Zero when start and end are the same point.
        return start.distanceTo(end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof LineSegment2D that) {
            // Direction matters: a segment and its reverse are not equal.
            return start.equals(that.start) && end.equals(that.end)
                    && Objects.equals(faceId, that.faceId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end, faceId);
    }

    @Override
    public String toString() {
        return "LineSegment2D{start=" + start + ", end=" + end
                + (faceId != null ? ", faceId=" + faceId : "") + "}";
    }
}
