package com.evberen.d3.core.reporting;

import com.evberen.common.utils.reporting.CountlyReportingService;
import com.evberen.common.utils.reporting.ReportingService;
import com.evberen.common.utils.reporting.countly.ReportingAppender;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.config.D3UserConfig;

import org.aeonbits.owner.ConfigFactory;

/**
 * Static facade for the reporting system. Initializes the appender and provides
 * session management methods.
 */
public class D3ReportingService {

    private static boolean initialized = false;

    private D3ReportingService() {
    }

    /**
     * Initializes the reporting system.
     * Safe to call multiple times - only the first call will initialize the system.
     * Countly reporting is only active in production when the user allows usage reporting.
     */
    public static synchronized void initialize() {
        // Together with the synchronized modifier, this makes concurrent and repeated calls build
        // the appender only once.
        if (!initialized) {
            D3AppConfig appConfig = ConfigFactory.create(D3AppConfig.class);
            D3UserConfig userConfig = ConfigFactory.create(D3UserConfig.class);
            
            final String version = appConfig.getVersion();
            final boolean production = appConfig.isProduction();
            final boolean allowUsageReporting = userConfig.allowUsageReporting();
            // Both flags must hold; otherwise the Countly service is still created, but as
            // inactive.
            final boolean isCountlyActive = production && allowUsageReporting;
            
            final String serverUrl = appConfig.getCountlyServerUrl();
            final String appKey = appConfig.getCountlyAppKey();
            final String storageDir = appConfig.getCountlyStorageDir();
            final String protectionSalt = appConfig.getCountlyProtectionSalt();
            
            ReportingService reportingService = new CountlyReportingService(version, isCountlyActive, serverUrl, appKey, storageDir, protectionSalt);
            // The appender is initialized before the flag is set. If anything above throws, the
            // flag stays false and the next call tries again.
            ReportingAppender.initialize("Display3", reportingService);
            
            // Set only after a successful setup.
            initialized = true;
        }
    }

    /**
     * Starts a new reporting session.
     */
    public static void startSession() {
        // This does not call initialize; the session methods rely on initialize having been run
        // already.
        ReportingAppender.startSession();
    }

    /**
     * Ends the current reporting session.
     */
    public static void endSession() {
        ReportingAppender.endSession();
    }

    /**
     * Disposes the reporting system.
     */
    public static void dispose() {
        ReportingAppender.dispose();
    }

}
