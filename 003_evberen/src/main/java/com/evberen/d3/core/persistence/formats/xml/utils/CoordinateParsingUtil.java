package com.evberen.d3.core.persistence.formats.xml.utils;

import com.evberen.common.utils.LocaleSafeNumbers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for parsing 3D coordinates from space-separated string format.
 * This class provides consistent coordinate parsing across all XML parsers.
 */
public final class CoordinateParsingUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(CoordinateParsingUtil.class);
    private static final String WHITESPACE_PATTERN = "\\s+";
    private static final int EXPECTED_COORDINATE_COUNT = 3;

    private CoordinateParsingUtil() {
        // Utility class - prevent instantiation
    }

    /**
     * Parses 3D coordinates from a space-separated string.
     *
     * @param coordinateString The coordinate string to parse (e.g., "1.5 2.0 3.5")
     * @param context Description of where these coordinates are used (for error messages)
     * @return Array of 3 doubles [x, y, z], or null if input is invalid
     *
     * @example
     * parseCoordinates("1.5 2.0 3.5", "speaker position") returns [1.5, 2.0, 3.5]
     */
    public static double[] parseCoordinates(String coordinateString, String context) {
        if (coordinateString == null || coordinateString.trim().isEmpty()) {
            return null;
        }

        // Any run of whitespace separates values, so tabs and repeated spaces are accepted.
        String[] coords = coordinateString.trim().split(WHITESPACE_PATTERN);
        // Exactly three values are required; two or four give null, not a partial result.
        if (coords.length != EXPECTED_COORDINATE_COUNT) {
            LOGGER.warn(
                    "Invalid {} format (expected {} values, got {}): {}",
                    context,
                    EXPECTED_COORDINATE_COUNT,
                    coords.length,
                    coordinateString
            );
            return null;
        }

        try {
            return new double[]{
                    parseDouble(coords[0]),
                    parseDouble(coords[1]),
                    parseDouble(coords[2])
            };
        } catch (NumberFormatException e) {
            LOGGER.warn("Failed to parse {} coordinates: {}", context, coordinateString, e);
            return null;
        }
    }

    /**
     * Parses 3D coordinates with fallback to default values.
     * If parsing fails, returns default coordinates instead of null.
     *
     * @param coordinateString The coordinate string to parse (e.g., "1.5 2.0 3.5")
     * @param context Description of where these coordinates are used (for error messages)
     * @param defaultX Default X value if parsing fails
     * @param defaultY Default Y value if parsing fails
     * @param defaultZ Default Z value if parsing fails
     * @return Array of 3 doubles [x, y, z], never null
     *
     * @example
     * parseCoordinatesWithDefaults("1.5 2.0", "position", 0, 0, 0) returns [0.0, 0.0, 0.0]
     */
    public static double[] parseCoordinatesWithDefaults(
            String coordinateString,
            String context,
            double defaultX,
            double defaultY,
            double defaultZ
    ) {
        // Defaults apply for null, blank, wrong-count or unparsable input alike.
        double[] coords = parseCoordinates(coordinateString, context);
        if (coords == null) {
            return new double[]{defaultX, defaultY, defaultZ};
        }
        return coords;
    }

    /**
     * Locale-independent double parsing to support comma-decimal locales.
     */
    public static double parseDouble(String token) {
        return LocaleSafeNumbers.parseDouble(token);
    }

    /**
     * Locale-independent float parsing.
     */
    public static float parseFloat(String token) {
        return LocaleSafeNumbers.parseFloat(token);
    }

    /**
     * Splits a numeric list separated by commas. If the list contains a '.', any comma
     * separates, with optional following whitespace; otherwise a comma only separates
     * when followed by whitespace, since a bare comma may be a decimal separator
     * (comma-decimal locales).
     *
     * @param list raw list of numbers (e.g. {@code "0, 1, 0"} or {@code "0, 1,0"})
     * @return tokens split at the separators
     */
    public static String[] splitList(String list) {
        // With a '.' present, commas cannot be decimal marks: "0.5,1" gives two tokens. Without
        // one, "0,5, 1" gives "0,5" and "1", since only a comma followed by whitespace splits.
        return list.split(list.indexOf('.') >= 0 ? ",\\s*" : ",\\s+");
    }
}
