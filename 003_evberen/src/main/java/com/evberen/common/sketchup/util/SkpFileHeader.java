package com.evberen.common.sketchup.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Optional;

/**
 * Reads the SketchUp release a {@code .skp} file was saved by.
 *
 * <p>The release is read from the first UTF-16LE field in braces
 * (e.g. {@code "{21.0.371}"}) within the leading bytes of the file, so no
 * native SDK is needed.
 */
public final class SkpFileHeader {

	/** How many leading bytes are ever inspected. */
	private static final int HEADER_BYTES = 128;

	private SkpFileHeader() {
	}

	/**
	 * @return the version string inside the header (e.g. {@code "21.0.371"}),
	 *         or empty if the file has no SketchUp header
	 */
	public static Optional<String> readVersion(File file) {
		byte[] head = readHead(file);
		if (head == null) {
			return Optional.empty();
		}
		int open = indexOfUtf16(head, '{', 0);
		// Searches after the opening brace's two bytes, so the closing brace must follow it.
		int close = open < 0 ? -1 : indexOfUtf16(head, '}', open + 2);
		if (open < 0 || close < 0) {
			return Optional.empty();
		}
		String version = new String(
				head, open + 2, close - open - 2, StandardCharsets.UTF_16LE).trim();
		return version.isEmpty() ? Optional.empty() : Optional.of(version);
	}

	/**
	 * Maps a version string like {@code "12.2.115"} to a readable release name.
	 */
	public static String releaseName(String version) {
		String major = version.split("\\.")[0];
		try {
			int m = Integer.parseInt(major);
			// Majors from 13 on are shown as 20xx, lower ones as they are
			int year = m >= 13 ? 2000 + m : m;
			return "SketchUp " + year + " (" + version + ")";
		} catch (NumberFormatException e) {
			return "SketchUp " + version;
		}
	}

	/**
	 * Short human-readable provenance, e.g. {@code "saved by SketchUp 2021
	 * (21.0.371)"} or {@code "no SketchUp header"}.
	 */
	public static String provenance(File file) {
		if (!file.exists()) {
			return "file not found";
		}
		if (!file.isFile()) {
			return "not a file";
		}
		if (!file.canRead()) {
			return "file not readable";
		}
		return readVersion(file)
				.map(v -> "saved by " + releaseName(v))
				.orElse("no SketchUp header");
	}

	/**
	 * Like {@link #provenance(File)}, but prefixed with the file size,
	 * e.g. {@code "7,141 bytes, saved by SketchUp 12 (12.2.115)"}.
	 */
	public static String describe(File file) {
		// Missing, unreadable or non-regular files skip the size lookup and report the provenance
		// reason alone.
		if (!file.isFile()) {
			return provenance(file);
		}
		long size;
		try {
			size = Files.size(file.toPath());
		} catch (IOException | RuntimeException e) {
			return "size unknown: " + e.getMessage();
		}
		// Locale.ROOT keeps the thousands separator a comma, as in "7,141".
		return String.format(Locale.ROOT, "%,d bytes, %s",
				size, provenance(file));
	}

	private static byte[] readHead(File file) {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			byte[] head = in.readNBytes(HEADER_BYTES);
			// An empty file is treated like an unreadable one.
			return head.length == 0 ? null : head;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** UTF-16LE code unit, compared on even positions only. */
	private static int indexOfUtf16(byte[] bytes, char c, int from) {
		// Rounds an odd start down to even, so matches stay aligned to two-byte code units.
		for (int i = from & ~1; i + 1 < bytes.length; i += 2) {
			if (bytes[i] == (byte) c && bytes[i + 1] == 0) {
				return i;
			}
		}
		return -1;
	}
}
