package com.evberen.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack traces as text, for log messages.
 */
public final class StackTraceUtils {

    private StackTraceUtils() {
    }

    /**
     * The full trace of the throwable, causes included.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The trace of the calling code (this method itself left out).
     */
    public static String getStackTrace() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // 0 is Thread.getStackTrace, 1 is this method.
        StackTraceElement[] callers = new StackTraceElement[Math.max(0, elements.length - 2)];
        // The callers are the tail of the array, so the copy skips the first two frames; with two
        // or fewer frames the length is 0 and the result is "".
        System.arraycopy(elements, elements.length - callers.length, callers, 0, callers.length);
        return getStackTrace(callers);
    }

    /**
     * One "\tat element" line per element.
     */
    public static String getStackTrace(StackTraceElement[] elements) {
        StringBuilder result = new StringBuilder();
        for (StackTraceElement element : elements) {
            // Every line, the last one included, ends with the platform line separator; an empty
            // array gives "".
            result.append("\tat ").append(element).append(System.lineSeparator());
        }
        return result.toString();
    }

}
