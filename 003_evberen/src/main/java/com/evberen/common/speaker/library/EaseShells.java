package com.evberen.common.speaker.library;

import java.util.List;

/**
 * Constants and paths for the per-loudspeaker-system EASE GLL shells, laid out as
 * {@code EASE/<systemId>/<systemId>.gll} next to a
 * {@code <systemId>.manifest.json} carrying the system version.
 */
public final class EaseShells {

    /** Loudspeaker systems whose EASE GLL shell is addressable (the W/P boxes). */
    public static final List<String> SYSTEM_IDS = List.of("WPC", "WPL", "WPM", "WPS");

    /** The {@code .gll} version value of the shells. */
    public static final String GLL_VERSION = "1.00";

    /** JSON field name carrying the per-shell system version in the manifest. */
    public static final String MANIFEST_VERSION_FIELD = "systemVersion";

    private EaseShells() { }

    /** Returns the shell file name inside {@code EASE/<systemId>/}. */
    public static String shellFileName(String systemId) {
        // Shell name and folder both derive from the same id, e.g. "WPC" gives EASE/WPC/WPC.gll.
        return systemId + ".gll";
    }

    /** Returns the root-resource path of the shell for a loudspeaker system. */
    public static String shellPath(String systemId) {
        return "EASE/" + systemId + "/" + shellFileName(systemId);
    }

    /** Returns the root-resource path of the manifest for a loudspeaker system. */
    public static String manifestPath(String systemId) {
        // The manifest sits next to the shell, e.g. "WPC" gives EASE/WPC/WPC.manifest.json.
        return "EASE/" + systemId + "/" + systemId + ".manifest.json";
    }
}
