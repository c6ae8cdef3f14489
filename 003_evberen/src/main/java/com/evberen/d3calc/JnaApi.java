package com.evberen.d3calc;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the JNA bindings of the native calculation libraries. JNA looks for libraries only on
 * {@code jna.library.path} (not on {@code java.library.path}), so {@link #setLibraryPaths()} must
 * run before {@code Native.load}.
 */
public abstract class JnaApi {

	public static final String JNA_LIBRARY_PATH = "jna.library.path";

	/**
	 * Folder next to the working directory that holds the native libraries of an installation.
	 */
	private static final String LOCAL_LIBRARY_DIR = "lib";

	/**
	 * Makes {@code jna.library.path} hold, in this order and without duplicates, the folders it
	 * already holds, the folders of {@code java.library.path} and the {@code lib} folder of the
	 * working directory when it exists.
	 */
	protected static synchronized void setLibraryPaths() {
		// LinkedHashSet keeps insertion order and drops repeats, so folders already on
		// jna.library.path stay first and a folder on both lists appears once.
		Set<String> paths = new LinkedHashSet<>();
		addPaths(paths, System.getProperty(JNA_LIBRARY_PATH));
		addPaths(paths, System.getProperty("java.library.path"));
		// Resolved against user.dir, so the result depends on the folder the program was started
		// from.
		File localDir = new File(System.getProperty("user.dir"), LOCAL_LIBRARY_DIR);
		// A missing lib folder adds no entry.
		if (localDir.isDirectory()) {
			paths.add(localDir.getAbsolutePath());
		}
		// With no folders at all the property is set to an empty string.
		System.setProperty(JNA_LIBRARY_PATH, String.join(File.pathSeparator, paths));
	}

	private static void addPaths(Set<String> paths, String pathList) {
		// An unset property adds nothing.
		if (pathList == null) {
			return;
		}
		// Blank entries, such as from "a::b" or a trailing separator, are skipped; the others are
		// trimmed, so " a" and "a" count as one folder.
		for (String path : pathList.split(File.pathSeparator)) {
			if (!path.isBlank()) {
				paths.add(path.trim());
			}
		}
	}

	/**
	 * Prints what is needed to find out why a native library did not load: the library and its
	 * file name on this platform, the platform, the search paths and the error.
	 *
	 * @param library   the library name given to JNA
	 * @param component the component the library belongs to
	 * @param error     the load failure
	 */
	protected static void displayTroubleShootingInfo(String library, String component, Throwable error) {
		StringBuilder info = new StringBuilder();
		info.append("Failed to load native library '").append(library).append("' of ").append(component).append('\n');
		// mapLibraryName gives the platform file name, e.g. "calc" becomes "libcalc.so" on Linux
		// and "calc.dll" on Windows.
		info.append(" - expected file: ").append(System.mapLibraryName(library)).append('\n');
		info.append(" - platform: ").append(System.getProperty("os.name")).append(' ')
				.append(System.getProperty("os.arch")).append('\n');
		info.append(" - ").append(JNA_LIBRARY_PATH).append(": ").append(System.getProperty(JNA_LIBRARY_PATH)).append('\n');
		info.append(" - java.library.path: ").append(System.getProperty("java.library.path")).append('\n');
		info.append(" - working directory: ").append(System.getProperty("user.dir")).append('\n');
		info.append(" - error: ").append(error);
		// Only printed to standard error; nothing is thrown, so the caller decides how to handle
		// the failure.
		System.err.println(info);
	}
}
