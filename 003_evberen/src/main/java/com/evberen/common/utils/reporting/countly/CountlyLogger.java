package com.evberen.common.utils.reporting.countly;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static entry point for reporting usage events; the events go to the reporting service set up in
 * {@link ReportingAppender}. Before that is initialised the events are dropped.
 */
public final class CountlyLogger {

    private CountlyLogger() {
    }

    /**
     * Reports an event with one detail, e.g. (OPENING_PROJECT, "file", "arena.d3").
     */
    public static void logEvent(CountlyEventName event, String key, String value) {
        // The map keeps insertion order, so the details are logged in the order given.
        Map<String, String> segmentation = new LinkedHashMap<>();
        segmentation.put(key, value);
        logEvent(event, segmentation);
    }

    public static void logEvent(CountlyEventName event, Map<String, String> segmentation) {
        // Dropped without error when no service is initialised or after dispose.
        ReportingAppender.report(event.getEventName(), segmentation);
    }

}
