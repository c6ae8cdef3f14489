package com.evberen.d3.model.project.venue.slice.d4;

import java.util.Objects;

/**
 * An aiming line from a single cabinet to a target point.
 *
 * <p>Each aiming line has a starting point, an end point (the target position), a cabinet
 * index (for colour coding), and a termination type indicating where the line ended.
 */
public final class AimingLine {

    private final Position2D start;
    private final Position2D end;
    private final int cabinetIndex;
    private final TerminationType terminationType;

    /** How this aiming line terminates. */
    public enum TerminationType {
        /** Line terminates at the user-drawn section. */
        USER_SECTION,
        /** Line terminates at the slice section. */
        SLICE_SECTION,
        /** Line terminates at the bounding box boundary. */
        BOUNDING_BOX
    }

    /**
     * Creates a new aiming line.
     *
     * @param start           the cabinet position
     * @param end             the target point
     * @param cabinetIndex    the cabinet index (for colour assignment)
     * @param terminationType how this line terminates
     */
    public AimingLine(Position2D start, Position2D end, int cabinetIndex,
                      TerminationType terminationType) {
        // Start, end and termination type are required and fail fast on null; the cabinet index is
        // not range-checked here.
        this.start = Objects.requireNonNull(start);
        this.end = Objects.requireNonNull(end);
        this.cabinetIndex = cabinetIndex;
        this.terminationType = Objects.requireNonNull(terminationType);
    }

    public Position2D getStart() { return start; }
    public Position2D getEnd() { return end; }
    public int getCabinetIndex() { return cabinetIndex; }
    public TerminationType getTerminationType() { return terminationType; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality covers all four fields, so two lines between the same points differ if they
        // belong to different cabinets or end differently.
        if (o instanceof AimingLine that) {
            return cabinetIndex == that.cabinetIndex
                    && start.equals(that.start)
                    && end.equals(that.end)
                    && terminationType == that.terminationType;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal lines always share a hash code.
        return Objects.hash(start, end, cabinetIndex, terminationType);
    }

    @Override
    public String toString() {
        return "AimingLine{cabinet=" + cabinetIndex + ", " + start + " -> " + end
                + ", " + terminationType + "}";
    }
}
