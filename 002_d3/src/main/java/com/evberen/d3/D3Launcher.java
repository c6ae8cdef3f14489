/*
 * Starts the application by forcing the app locale, setting up Log4j2 logging, registering for
 * startup file notifications, and then launching the Display3 JavaFX application. Logging is set
 * up through system properties: a log directory under the user's home and a configuration resource
 * chosen by the production setting. Any exception thrown out of the launch is passed to an
 * UncaughtExceptionHandler built from a fresh D3AppConfig.
 */
package com.evberen.d3;

import com.evberen.common.ui.utils.UncaughtExceptionHandler;
import com.evberen.common.utils.AppLocale;
import com.evberen.d3.core.config.D3AppConfig;

import java.io.File;
import java.net.URL;
import java.nio.file.Paths;

import javafx.application.Application;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.LoggerFactory;

public class D3Launcher {
	static String LOG_ROOT_DIR;
	static UncaughtExceptionHandler exceptionHandler;

	public static void main(String[] args) {
		AppLocale.forceAppLocale();
		// Logging is configured before StartupFileNotification is loaded, because that class
		// creates its logger when it is initialised.
		initLogging();
		StartupFileNotification.register();
		try {
			exceptionHandler = new UncaughtExceptionHandler(ConfigFactory.create(D3AppConfig.class));
			Application.launch(Display3.class, args);
		} catch (Exception e) {
			exceptionHandler.uncaughtException(Thread.currentThread(), e);
		}
	}

	public static void initLogging() {
		D3AppConfig appConfig = ConfigFactory.create(D3AppConfig.class);
		LOG_ROOT_DIR = Paths.get(System.getProperty("user.home"), "display3", "logs").toString();

		// Ensure log directory exists
		File logDirectory = new File(LOG_ROOT_DIR);
		// A failed mkdirs is only reported on stderr, and startup continues.
		if (!logDirectory.exists()) {
			boolean created = logDirectory.mkdirs();
			if (!created) {
				System.err.println("Failed to create log directory at: " + logDirectory.getAbsolutePath());
			}
		}
		// Set the system property for Log4j2
		System.setProperty("log.root.dir", LOG_ROOT_DIR);

		// Now pick the Log4j2 configuration file
		URL log4jConfigFile;
		// The configuration resource is looked up relative to Display3's package: log4j2.xml in
		// production, log4j2_dev.xml otherwise.
		if (appConfig.isProduction()) {
			log4jConfigFile = Display3.class.getResource("log4j2.xml");
		} else {
			log4jConfigFile = Display3.class.getResource("log4j2_dev.xml");
		}
		// With no resource found, log4j2.configurationFile is left unset and Log4j2 uses whatever
		// configuration it finds by itself.
		if (log4jConfigFile == null) {
			System.err.println("Cannot find log4j2.xml configuration file");
		} else {
			System.setProperty("log4j2.configurationFile", log4jConfigFile.toExternalForm());
		}

		// Now initialize the logger
		LoggerFactory.getLogger(D3Launcher.class);
	}
}
