/*
 * Maps a system family identifier to its maximum box resolution by exact key match, and uses
 * DEFAULT_MAX for null or unlisted identifiers.
 */
package com.evberen.d3.core.slice.domain;

import java.util.Map;

public final class BoxResolutions {
    public static final int DEFAULT_MAX = 4;

    private static final Map<String, Integer> MAX_BY_FAMILY = Map.of(
            "WPL", 2,
            "WPM", 4,
            "WPS", 3,
            "WPC", 3
    );

    private BoxResolutions() {}

    public static int maxFor(String systemId) {
        if (systemId == null) {
            return DEFAULT_MAX;
        }
        return MAX_BY_FAMILY.getOrDefault(systemId, DEFAULT_MAX);
    }
}
