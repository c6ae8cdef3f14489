package com.evberen.d3.core.persistence.compatibility;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Resolves a stored {@code frameId} against the frame ids currently available.
 *
 * <p>Resolution rules, applied in order:
 *
 * <ol>
 *   <li>exact match;</li>
 *   <li>case/whitespace-insensitive exact match;</li>
 *   <li>unique prefix match where the stored id has a {@code Name-Letters} shape and
 *       the rest of the available id consists of letters only (e.g.
 *       {@code HX-L15-S25-Fof-I} recovers {@code HX-L15-S25-Fof-IS});</li>
 *   <li>otherwise nothing.</li>
 * </ol>
 */
public final class FrameIdResolver {

    /** A stored id that is plausibly a cut-off {@code Name-Letters} fragment. */
    private static final Pattern ABBREVIATED_SUFFIX = Pattern.compile("^.+-[A-Za-z]+$");

    /** The only added characters trusted for a prefix restoration: plain letters. */
    private static final Pattern LETTERS = Pattern.compile("^[A-Za-z]+$");

    private FrameIdResolver() {
        // utility
    }

    /**
     * @param storedFrameId the id persisted in the project, may be abbreviated or
     *                      case-mangled
     * @param available     the frame ids currently available
     * @return the id to use, or empty when no unambiguous match exists
     */
    public static Optional<String> resolve(String storedFrameId, List<String> available) {
        if (storedFrameId == null || available == null || available.isEmpty()) {
            return Optional.empty();
        }

        // 1. Exact match.
        if (available.contains(storedFrameId)) {
            return Optional.of(storedFrameId);
        }

        String wanted = storedFrameId.trim();

        // 2. Case/whitespace-insensitive exact match.
        for (String frameId : available) {
            if (frameId != null && frameId.trim().equalsIgnoreCase(wanted)) {
                return Optional.of(frameId);
            }
        }

        // 3. Unique prefix match recovering an abbreviated `Name-Letters` suffix.
        if (!ABBREVIATED_SUFFIX.matcher(wanted).matches()) {
            // The stored id does not end in a letters-only suffix.
            return Optional.empty();
        }

        String match = null;
        for (String frameId : available) {
            // The candidate must be strictly longer than the stored id, so a restoration always
            // adds at least one character.
            if (frameId == null || frameId.length() <= wanted.length()) {
                continue;
            }
            // The prefix comparison ignores case, matching the leniency of step 2.
            if (!frameId.regionMatches(true, 0, wanted, 0, wanted.length())) {
                continue;
            }
            String remainder = frameId.substring(wanted.length());
            // Only letters may follow the prefix: "HX-L15-S25-Fof-I" accepts "...-IS" but not
            // "...-I2".
            if (!LETTERS.matcher(remainder).matches()) {
                continue;
            }
            // A second candidate makes the match ambiguous, so the method returns empty instead of
            // picking one.
            if (match != null) {
                // Ambiguous — several frames share this prefix. Decline.
                return Optional.empty();
            }
            match = frameId;
        }
        // Still empty when no candidate qualified.
        return Optional.ofNullable(match);
    }
}
