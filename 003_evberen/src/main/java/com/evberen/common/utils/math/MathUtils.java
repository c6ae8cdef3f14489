package com.evberen.common.utils.math;

/**
 * Small numeric helpers.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * True when the two values differ by at most the tolerance.
     */
    public static boolean areEqual(double value1, double value2, double tolerance) {
        // The tolerance is inclusive. A NaN value is never equal to anything.
        return Math.abs(value1 - value2) <= tolerance;
    }

    /**
     * True when the two values are equal once rounded to the given number of decimal places,
     * e.g. 1.601 and 1.60 with 2 places.
     */
    public static boolean areEqualDouble(double value1, double value2, int decimals) {
        double scale = Math.pow(10, decimals);
        // 1.601 and 1.60 with 2 places give 160.1 and 160.0, and both round to 160.
        return Math.round(value1 * scale) == Math.round(value2 * scale);
    }

    public static double max(double... values) {
        // No values give negative infinity. A NaN among them makes the result NaN.
        double result = Double.NEGATIVE_INFINITY;
        for (double value : values) {
            result = Math.max(result, value);
        }
        return result;
    }

    /**
     * The value clamped to [min, max].
     */
    public static double keepInBounds(double min, double max, double value) {
        // When min is above max, the result is min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The index of the array value nearest to the given value (the first one on a tie); -1 for an
     * empty array.
     */
    public static int getClosestValueIndex(double value, double[] values) {
        int result = -1;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < values.length; i++) {
            double distance = Math.abs(values[i] - value);
            // The strict comparison keeps the first index on a tie. NaN distances never win, so an
            // array of only NaN also gives -1.
            if (distance < bestDistance) {
                bestDistance = distance;
                result = i;
            }
        }
        return result;
    }

    /**
     * The array value nearest to the given value.
     *
     * @throws IllegalArgumentException for an empty array
     */
    public static double getClosestValue(double value, double[] values) {
        int index = getClosestValueIndex(value, values);
        // Also reached when every value is NaN.
        if (index < 0) {
            throw new IllegalArgumentException("No values to choose from");
        }
        return values[index];
    }

}
