package com.evberen.common.utils;

/**
 * Number parsing that does not depend on the locale: only "." is a decimal separator and no
 * grouping is allowed. Surrounding blanks are ignored.
 *
 * @throws NumberFormatException from every method for null or malformed text
 */
public final class LocaleSafeNumbers {

    private LocaleSafeNumbers() {
    }

    public static double parseDouble(String text) {
        // Double.parseDouble also accepts "NaN", "Infinity", exponent and hex forms, and a
        // trailing d or f.
        return Double.parseDouble(trimmed(text));
    }

    public static float parseFloat(String text) {
        return Float.parseFloat(trimmed(text));
    }

    public static int parseInt(String text) {
        // A leading "+" or "-" is accepted.
        return Integer.parseInt(trimmed(text));
    }

    private static String trimmed(String text) {
        if (text == null) {
            throw new NumberFormatException("null");
        }
        return text.trim();
    }

}
