package com.evberen.d3.core.persistence.formats.xml;

/**
 * Compares project file versions such as "1", "1.1" and "1.2" part by part as numbers
 * ("1" = "1.0" &lt; "1.1" &lt; "1.10").
 */
public final class ProjectVersion {

	private ProjectVersion() {
	}

	/**
	 * @param version   the version of a file; null or blank (no version written) counts as older
	 *                  than any version
	 * @param reference the version to compare with
	 * @return true if version is lower than reference
	 */
	public static boolean isOlderThan(String version, String reference) {
		// A blank version is older even when the reference is blank too.
		if (version == null || version.isBlank()) {
			return true;
		}
		return compare(version, reference) < 0;
	}

	/**
	 * @return a negative number, zero or a positive number as v1 is lower than, equal to or
	 *         higher than v2
	 */
	public static int compare(String v1, String v2) {
		// The dot is escaped because split takes a regex. Trailing empty parts are dropped, so
		// "1." reads as "1"; a leading one (".5") reads as 0.
		String[] parts1 = v1.trim().split("\\.");
		String[] parts2 = v2.trim().split("\\.");
		int length = Math.max(parts1.length, parts2.length);
		for (int i = 0; i < length; i++) {
			// A missing part counts as 0, so "1" equals "1.0" and "1.0.0".
			int p1 = i < parts1.length ? parsePart(parts1[i]) : 0;
			int p2 = i < parts2.length ? parsePart(parts2[i]) : 0;
			if (p1 != p2) {
				return Integer.compare(p1, p2);
			}
		}
		return 0;
	}

	/**
	 * The leading digits of a part; a part without digits counts as 0.
	 */
	private static int parsePart(String part) {
		int end = 0;
		while (end < part.length() && Character.isDigit(part.charAt(end))) {
			end++;
		}
		// "10b" reads as 10 and "b" as 0, so "1.b" equals "1.0".
		return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
	}
}
