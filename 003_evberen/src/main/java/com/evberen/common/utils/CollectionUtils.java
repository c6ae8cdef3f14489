package com.evberen.common.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Null-safe access to the ends and neighbours of collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * The first item, or null for a null or empty collection.
     */
    public static <T> T getFirstItem(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            return null;
        }
        // For a collection without a fixed order, "first" is whatever its iterator gives first.
        return collection.iterator().next();
    }

    /**
     * The last item, or null for a null or empty collection.
     */
    public static <T> T getLastItem(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            return null;
        }
        // A list is read by index. Any other collection is walked to its end.
        if (collection instanceof List) {
            List<T> list = (List<T>) collection;
            return list.get(list.size() - 1);
        }
        T last = null;
        for (Iterator<T> iterator = collection.iterator(); iterator.hasNext();) {
            last = iterator.next();
        }
        return last;
    }

    /**
     * True when the index is the last index of the list.
     */
    public static boolean isLastIndex(List<?> list, int index) {
        // For an empty list, index -1 gives true.
        return list != null && index == list.size() - 1;
    }

    /**
     * The item after the given index, or null when the index is the last one.
     */
    public static <T> T getNext(List<T> list, int index) {
        // Index -1 gives the first item. Index Integer.MAX_VALUE overflows to a negative number
        // and gives null.
        if (list == null || index + 1 >= list.size() || index + 1 < 0) {
            return null;
        }
        return list.get(index + 1);
    }

}
