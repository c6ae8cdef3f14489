package com.evberen.common.utils;

/**
 * Type checks against lists of classes.
 */
public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * True when the object is an instance of one of the classes (or implements one of the
     * interfaces); false for a null object.
     */
    public static boolean isAssignableFrom(Object object, Class<?>[] classes) {
        if (object == null || classes == null) {
            return false;
        }
        for (Class<?> aClass : classes) {
            // Null entries are skipped. A primitive class such as int.class never matches, because
            // a boxed value is not its instance.
            if (aClass != null && aClass.isInstance(object)) {
                return true;
            }
        }
        return false;
    }

}
