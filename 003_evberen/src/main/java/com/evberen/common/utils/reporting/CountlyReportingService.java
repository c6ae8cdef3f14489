package com.evberen.common.utils.reporting;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage reporting for the analytics server named in the application config. That remote service is
 * not part of this build: nothing is sent over the network, and while reporting is active (a
 * production build whose user allows usage reporting) the sessions and events are written to the
 * program's log under the logger "Reporting" instead.
 */
public class CountlyReportingService implements ReportingService {

    private static final Logger REPORTING_LOGGER = LoggerFactory.getLogger("Reporting");

    private final String version;
    private final boolean active;
    private final String serverUrl;
    /**
     * Keeps start and end paired: a second start, or an end without a start, logs nothing.
     */
    private boolean sessionRunning;
    private boolean disposed;

    /**
     * The application key, storage folder and protection salt are only needed by the remote
     * service and are not kept.
     */
    public CountlyReportingService(String version, boolean active, String serverUrl, String appKey, String storageDir,
            String protectionSalt) {
        this.version = version;
        // When false, every call of this service does nothing.
        this.active = active;
        this.serverUrl = serverUrl;
    }

    @Override
    public synchronized void startSession() {
        if (isReporting() && !sessionRunning) {
            sessionRunning = true;
            REPORTING_LOGGER.info("Session started (version {}; not sent to {})", version, serverUrl);
        }
    }

    @Override
    public synchronized void endSession() {
        if (isReporting() && sessionRunning) {
            sessionRunning = false;
            REPORTING_LOGGER.info("Session ended (version {})", version);
        }
    }

    @Override
    public synchronized void logEvent(String eventName, Map<String, String> segmentation) {
        if (isReporting()) {
            REPORTING_LOGGER.info("Event {} {}", eventName, segmentation);
        }
    }

    @Override
    public synchronized void dispose() {
        // Must run before disposed is set, because isReporting is false afterwards and an open
        // session would end unlogged.
        endSession();
        disposed = true;
    }

    private boolean isReporting() {
        // Once disposed, the service never reports again, even when active.
        return active && !disposed;
    }

}
