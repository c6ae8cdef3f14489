/*
 * Walks nested DataMap trees: one method hands each non-map entry to a callback level by level,
 * and the other searches depth-first for the map that directly holds a given key or value.
 */
package com.evberen.d3.core.persistence.formats.yaml.utils;

import com.evberen.d3.model.persistance.utils.DataMap;

import java.util.function.BiFunction;

public final class DataMapUtils {

    private DataMapUtils() {
        // Utility class
    }

    /**
     * Each level passes its own non-map entries to the consumer before it recurses into any child
     * map. A true result ends the visit of this map at once, so its later entries and all its
     * subtrees are skipped.
     */
    public static void visitor(DataMap dataMap, BiFunction<String, Object, Boolean> consumer) {

        // start with key/values
        for (final String key : dataMap.keySet()) {

            final Object value = dataMap.get(key);

            if (!(value instanceof DataMap)) {
                final boolean cancelRequest = consumer.apply(key, value);

                if (cancelRequest) {
                    return;
                }
            }
        }

        // then any subtree
        for (final String key : dataMap.keySet()) {

            final Object value = dataMap.get(key);

            if (value instanceof final DataMap child) {
                visitor(child, consumer);
            }
        }
    }

    /**
     * For each key, this checks the key, then the subtree under it, then its value. So a match
     * deep under an earlier key wins over a later key of this map. The result is the map that
     * directly holds the match, or null when nothing matches.
     */
    public static DataMap findFirst(final DataMap startPoint, final Object value) {

        for (final String key : startPoint.keySet()) {

            if (key.equals(value)) {
                return startPoint;
            }

            final Object keyValue = startPoint.get(key);

            if (keyValue instanceof final DataMap child) {
                final DataMap result = findFirst(child, value);
                if (result != null) {
                    return result;
                }
            }

            if (keyValue != null && keyValue.equals(value)) {
                return startPoint;
            }
        }

        return null;
    }

}
