package com.evberen.common.utils.reporting.countly;

import com.evberen.common.utils.reporting.ReportingService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the application's reporting service and adds the common details (application name, open
 * project file) to every reported event.
 */
public final class ReportingAppender {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportingAppender.class);

    private static ReportingService service;
    private static String applicationName;
    private static String projectFileName;

    private ReportingAppender() {
    }

    /**
     * A second call replaces the service without disposing the previous one.
     */
    public static synchronized void initialize(String appName, ReportingService reportingService) {
        applicationName = appName;
        service = reportingService;
        LOGGER.debug("Usage reporting initialised for {}", appName);
    }

    public static synchronized void startSession() {
        if (service != null) {
            service.startSession();
        }
    }

    public static synchronized void endSession() {
        if (service != null) {
            service.endSession();
        }
    }

    /**
     * Disposes the service; later events are dropped.
     */
    public static synchronized void dispose() {
        if (service != null) {
            service.dispose();
            // Cleared so later events are dropped; initialize can set a new service.
            service = null;
        }
    }

    /**
     * The name of the open project file, added to later events; null when no file is open.
     */
    public static synchronized void setProjectFileName(String fileName) {
        projectFileName = fileName;
    }

    static synchronized void report(String eventName, Map<String, String> segmentation) {
        if (service == null) {
            return;
        }
        // A copy, so the caller's map is not changed. Segmentation must not be null.
        Map<String, String> details = new LinkedHashMap<>(segmentation);
        // putIfAbsent lets an event's own "app" or "project" entry win over the common one.
        details.putIfAbsent("app", applicationName);
        if (projectFileName != null) {
            details.putIfAbsent("project", projectFileName);
        }
        service.logEvent(eventName, details);
    }

}
