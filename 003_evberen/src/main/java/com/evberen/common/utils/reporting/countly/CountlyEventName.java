package com.evberen.common.utils.reporting.countly;

/**
 * The usage events the program reports, with the name each is recorded under.
 */
public enum CountlyEventName {

    /**
     * These strings are what events are recorded under; renaming one splits the reports.
     */
    OPENING_PROJECT("opening_project"),
    WEBGPU("webgpu");

    private final String eventName;

    private CountlyEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

}
