package com.evberen.d3;

import com.install4j.api.launcher.StartupNotification;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts files delivered through install4j startup notifications.
 *
 * <p>The callback is registered from {@code main}, before JavaFX is running.
 * Received files are buffered until a handler subscribes via
 * {@link #setHandler(Consumer)}.</p>
 */
final class StartupFileNotification {

	private static final Logger LOGGER = LoggerFactory.getLogger(StartupFileNotification.class);

	private static final Object LOCK = new Object();

	private static File pendingFile;
	private static Consumer<File> handler;

	private StartupFileNotification() {
	}

	/**
	 * Registers the launcher callback. If registration is unavailable, this is
	 * only logged.
	 */
	static void register() {
		try {
			// Registration happens before JavaFX starts, so a notification can arrive before any
			// handler exists; that is why files are buffered.
			StartupNotification.registerStartupListener(StartupFileNotification::onStartup);
			LOGGER.info("Registered for startup file notifications.");
		} catch (Throwable t) {
			LOGGER.info("Startup file notifications are unavailable: {}", t.toString());
		}
	}

	/**
	 * Returns and clears a file delivered before {@link #setHandler(Consumer)}
	 * was called.
	 *
	 * @return the pending file, or {@code null}
	 */
	static File pollPendingFile() {
		synchronized (LOCK) {
			File f = pendingFile;
			pendingFile = null;
			return f;
		}
	}

	/**
	 * Subscribes to files as they arrive. Delivered on the JavaFX application
	 * thread. Any file buffered before the subscription is delivered now.
	 *
	 * @param fileHandler receives the file
	 */
	static void setHandler(Consumer<File> fileHandler) {
		File outstanding;
		synchronized (LOCK) {
			// The handler and the pending file are swapped under one lock, so a file arriving at
			// the same moment is either buffered and picked up here or sent straight to the new
			// handler, never lost.
			handler = fileHandler;
			outstanding = pendingFile;
			pendingFile = null;
		}
		if (outstanding != null) {
			// The handler always runs on the FX thread and outside the lock.
			Platform.runLater(() -> fileHandler.accept(outstanding));
		}
	}

	/**
	 * Called on a launcher thread. Only one file is buffered, so a later notification before
	 * subscription replaces an earlier one.
	 */
	private static void onStartup(String notificationString) {
		LOGGER.info("Received startup notification: [{}]", notificationString);

		File file = parseFile(notificationString);
		if (file == null) {
			LOGGER.warn("Startup notification contained no existing file, ignoring it.");
			return;
		}

		Consumer<File> target;
		synchronized (LOCK) {
			target = handler;
			if (target == null) {
				// No handler yet - hold it until the handler subscribes.
				pendingFile = file;
				return;
			}
		}
		Platform.runLater(() -> target.accept(file));
	}

	/**
	 * Extracts an existing file from the notification string. The string may
	 * hold quotes around paths containing spaces. Anything that does not
	 * resolve to an existing file is ignored.
	 *
	 * @param notificationString raw startup parameters, may be null/blank
	 * @return the last existing file, or {@code null}
	 */
	static File parseFile(String notificationString) {
		if (notificationString == null || notificationString.isBlank()) {
			return null;
		}

		// Try the whole string as one path first, handling spaces without quotes.
		File whole = new File(unquote(notificationString.trim()));
		// The whole string is tried first so that an unquoted path containing spaces, for example
		// C:\My Files\a.d3, still resolves.
		if (whole.isFile()) {
			return whole;
		}

		// Otherwise split it into tokens and keep the last one that is an existing file.
		File last = null;
		for (String token : tokenise(notificationString)) {
			File candidate = new File(token);
			if (candidate.isFile()) {
				last = candidate;
			}
		}
		return last;
	}

	private static String unquote(String s) {
		// The length check keeps a lone quote character from being stripped to an empty string.
		if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	/**
	 * Quote characters only toggle grouping and are dropped, so "a b" c gives the tokens [a b, c].
	 * An unclosed quote runs to the end of the string.
	 */
	private static List<String> tokenise(String s) {
		List<String> tokens = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean inQuotes = false;
		for (char c : s.toCharArray()) {
			if (c == '"') {
				inQuotes = !inQuotes;
			} else if (!inQuotes && Character.isWhitespace(c)) {
				if (current.length() > 0) {
					tokens.add(current.toString());
					current.setLength(0);
				}
			} else {
				current.append(c);
			}
		}
		if (current.length() > 0) {
			tokens.add(current.toString());
		}
		return tokens;
	}
}
