/*
 * Resizes per-cabinet values to a new cabinet count, keeping existing entries by index and padding
 * any new slots with a default.
 */
package com.evberen.d3.core.slice.domain;

import java.util.ArrayList;
import java.util.List;

public final class CabinetCountAdjustment {
    private CabinetCountAdjustment() {}

    public static <T> List<T> adjustList(List<T> current, int newCount, T defaultValue) {
        List<T> result = new ArrayList<>(newCount);

        // A smaller count truncates: a list of size 5 resized to 3 keeps indices 0 to 2. A
        // negative count throws from the ArrayList constructor.
        for (int i = 0; i < newCount; i++) {
            if (i < current.size()) {
                result.add(current.get(i));
            } else {
                // The same default reference fills every padded slot, so a mutable default is
                // shared among them.
                result.add(defaultValue);
            }
        }

        return result;
    }

    public static double[] adjustArray(double[] current, int newCount, double defaultValue) {
        double[] result = new double[newCount];

        for (int i = 0; i < newCount; i++) {
            if (i < current.length) {
                result[i] = current[i];
            } else {
                result[i] = defaultValue;
            }
        }

        return result;
    }
}
