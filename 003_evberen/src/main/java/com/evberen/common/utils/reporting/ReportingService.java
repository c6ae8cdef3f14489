package com.evberen.common.utils.reporting;

import java.util.Map;

/**
 * Receives usage events and the start and end of usage sessions.
 */
public interface ReportingService {

    /**
     * In the log-based implementation, starting a session that is already running does nothing.
     */
    void startSession();

    void endSession();

    /**
     * Records an event with its details (segmentation), e.g. "opening_project" with file=a.d3.
     */
    void logEvent(String eventName, Map<String, String> segmentation);

    /**
     * Ends the service; later calls do nothing.
     */
    void dispose();

}
