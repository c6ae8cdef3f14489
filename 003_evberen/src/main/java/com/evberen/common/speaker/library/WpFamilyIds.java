/*
 * Extracts the WP family prefix from device ids; baseOrSelf falls back to the unchanged id.
 */
package com.evberen.common.speaker.library;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Internal WP family identifier logic.
 */
public final class WpFamilyIds {

    private static final Pattern WP_DEV_ID = Pattern.compile("^(WP[A-Z])-.*$");

    private WpFamilyIds() {}

    public static Optional<String> base(final String id) {
        if (id == null) {
            return Optional.empty();
        }

        final Matcher matcher = WP_DEV_ID.matcher(id);
        // For example "WPM-12" yields "WPM", while "WPM12" or "wpm-1" yield empty, since matches()
        // needs the whole id to fit the pattern.
        return matcher.matches() ? Optional.of(matcher.group(1)) : Optional.empty();
    }

    public static String baseOrSelf(final String id) {
        return base(id).orElse(id);
    }

}
