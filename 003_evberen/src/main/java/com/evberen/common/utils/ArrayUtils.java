package com.evberen.common.utils;

/**
 * Array conversions.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * The values widened to doubles; null gives null.
     */
    public static double[] toDoubleArray(float[] values) {
        if (values == null) {
            return null;
        }
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            // Every float widens to a double exactly, so 0.1f becomes 0.10000000149011612, not
            // 0.1.
            result[i] = values[i];
        }
        return result;
    }

}
