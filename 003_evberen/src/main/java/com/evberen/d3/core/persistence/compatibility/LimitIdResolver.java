package com.evberen.d3.core.persistence.compatibility;

import com.evberen.common.speaker.library.xsd.speaker.LimitType;

import java.util.List;
import java.util.Optional;

/**
 * Resolves a stored limit {@code limitId} against the available speaker limit classes.
 *
 * <p>Resolution rules, applied in order:
 *
 * <ol>
 *   <li>exact match — the stored id already equals a limit's internal name;</li>
 *   <li>case/whitespace-insensitive exact match;</li>
 *   <li>otherwise nothing.</li>
 * </ol>
 */
public final class LimitIdResolver {

    private LimitIdResolver() {
        // utility
    }

    /**
     * @param storedLimitId the raw id persisted in the project
     * @param available     the available limit classes
     * @return the matching {@link LimitType#getInternalName() internal name}, or
     *         empty when no match exists
     */
    public static Optional<String> resolve(String storedLimitId, List<LimitType> available) {
        // A null or empty list yields empty, not an exception.
        if (storedLimitId == null || available == null || available.isEmpty()) {
            return Optional.empty();
        }

        // 1. Exact match.
        for (LimitType limit : available) {
            // Only the internal name is compared; a LimitType with a null internal name never
            // matches here and is skipped by the null check in step 2.
            if (storedLimitId.equals(limit.getInternalName())) {
                return Optional.of(limit.getInternalName());
            }
        }

        // Only the stored id is trimmed here; the available names are trimmed inside the loop.
        String wanted = storedLimitId.trim();

        // 2. Case/whitespace-insensitive exact match.
        for (LimitType limit : available) {
            String name = limit.getInternalName();
            if (name != null && name.trim().equalsIgnoreCase(wanted)) {
                return Optional.of(name);
            }
        }

        return Optional.empty();
    }

}
