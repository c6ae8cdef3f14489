/*
 * Groups speaker library ids into system families; each family stores its ids as strings, taken
 * directly or from SystemId constants through getLibraryId, and hands them out as a read-only
 * view.
 */
package com.evberen.common.speaker.library;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Library IDs of speaker systems.
 */
public enum SystemId {
    ;

    private String libraryId;

    public enum SystemFamilyId {
        /**
         * The explicit empty String array selects the String constructor; a bare MLA2() would be
         * ambiguous between the two varargs constructors.
         */
        MLA2(new String[0]),
        WP("WPC", "WPL", "WPM", "WPS");

        private final List<String> libraryIds;

        SystemFamilyId(final SystemId... systemIds) {
            this.libraryIds = Arrays.stream(systemIds)
                    .map(SystemId::getLibraryId)
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        SystemFamilyId(final String... systemIds) {
            this.libraryIds = Arrays.stream(systemIds).collect(Collectors.toCollection(ArrayList::new));
        }

        public List<String> getLibraryIds() {
            return Collections.unmodifiableList(this.libraryIds);
        }
    }

    SystemId(final String libraryId) {
        this.libraryId = libraryId;
    }

    public String getLibraryId() {
        return this.libraryId;
    }

}
