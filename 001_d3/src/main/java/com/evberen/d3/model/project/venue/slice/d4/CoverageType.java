package com.evberen.d3.model.project.venue.slice.d4;

import com.evberen.d3.model.project.coverage.Coverage;

/**
 * Type of coverage requirement for a D4 receiver point.
 *
 * <p>Each type maps one-to-one to a coverage {@code Zone}.
 */
public enum CoverageType {

    /** Audience area. */
    AUDIENCE("Audience"),

    /** Avoid area. */
    AVOID("Avoid"),

    /** Hard avoid area. */
    HARD_AVOID("Hard Avoid"),

    /** Don't care area. */
    DONT_CARE("Don't Care");

    private final String displayName;

    CoverageType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the display name for this coverage type.
     *
     * @return the human-readable display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Maps a coverage {@code Zone} to its corresponding coverage type.
     *
     * @param zone the coverage zone
     * @return the corresponding coverage type
     */
    public static CoverageType fromZone(Coverage.Zone zone) {
        // Every zone maps to exactly one type and back again, so fromZone(t.toZone()) always
        // returns t.
        return switch (zone) {
            case AUDIENCE -> AUDIENCE;
            case AVOID -> AVOID;
            case HARD_AVOID -> HARD_AVOID;
            case DONT_CARE -> DONT_CARE;
        };
    }

    /**
     * Converts this coverage type to its corresponding coverage {@code Zone}.
     *
     * @return the corresponding coverage zone
     */
    public Coverage.Zone toZone() {
        return switch (this) {
            case AUDIENCE -> Coverage.Zone.AUDIENCE;
            case AVOID -> Coverage.Zone.AVOID;
            case HARD_AVOID -> Coverage.Zone.HARD_AVOID;
            case DONT_CARE -> Coverage.Zone.DONT_CARE;
        };
    }

    @Override
    public String toString() {
        // The display name is returned, so it cannot be used for parsing back with valueOf.
        return displayName;
    }
}
