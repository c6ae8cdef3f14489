package com.evberen.d3.core.persistence.formats.xml.utils;

import java.util.Locale;

/**
 * Utility class for converting 3D coordinates to XML string format.
 * Ensures consistent formatting across all XML parsers.
 */
public final class CoordinateFormatUtil {

    private static final String COORDINATE_FORMAT = "%.5f";
    private static final String COORDINATE_SEPARATOR = " ";

    private CoordinateFormatUtil() {
        // Utility class - prevent instantiation
    }

    /**
     * Formats three double coordinates to a space-separated string.
     * Uses locale-independent formatting to ensure consistent output.
     *
     * @param x X coordinate
     * @param y Y coordinate
     * @param z Z coordinate
     * @return Formatted coordinate string (e.g., "1.5 2.75 3")
     */
    public static String formatCoordinates(double x, double y, double z) {
        return formatDouble(x) + COORDINATE_SEPARATOR +
                formatDouble(y) + COORDINATE_SEPARATOR +
                formatDouble(z);
    }

    /**
     * Formats a single double with removed trailing zeros
     */
    public static String formatDouble(double value) {
        // Locale.ROOT keeps '.' as the decimal separator. Five decimals are rounded first, so
        // 1.500000 becomes "1.5" and 3.000001 becomes "3".
        String formatted = String.format(Locale.ROOT, COORDINATE_FORMAT, value);
        // Remove trailing zeros after decimal point
        formatted = formatted.replaceAll("0+$", "");
        // If we're left with just a decimal point, remove it
        formatted = formatted.replaceAll("\\.$", "");
        return formatted;
    }
}
