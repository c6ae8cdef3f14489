package com.evberen.d3.ui.base.services.slice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects info for a user message about setups which had slice data auto-cleared.
 *
 * Spans both correction buckets: setups whose optimised data was cleared wholesale (entries)
 * and setups whose slice snapshots were saved against obsolete loudspeaker data
 * and therefore discarded (discardedEntries). Library repairs made while loading are listed with
 * them (libraryReplacements).
 */
public class MigrationReport {

    /**
     * One setup whose optimised data was cleared, with how many snapshots went with it.
     */
    public static final class Entry {
        private final String setupName;
        private final int snapshotsCleared;

        public Entry(String setupName, int snapshotsCleared) {
            this.setupName = setupName;
            this.snapshotsCleared = snapshotsCleared;
        }

        public String getSetupName() { return setupName; }
        public int getSnapshotsCleared() { return snapshotsCleared; }
    }

    /**
     * A setup whose slice snapshots were saved against obsolete loudspeaker data
     * and were therefore discarded.
     */
    public static final class DiscardedEntry {
        private final String setupName;
        private final List<String> snapshotNames;

        public DiscardedEntry(String setupName, List<String> snapshotNames) {
            this.setupName = setupName;
            // Copied so later changes to the caller's list do not alter the report; List.copyOf
            // throws on a null list or null names.
            this.snapshotNames = List.copyOf(snapshotNames);
        }

        public String getSetupName() { return setupName; }
        public List<String> getSnapshotNames() { return snapshotNames; }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final List<DiscardedEntry> discardedEntries = new ArrayList<>();
    private final List<String> libraryReplacements = new ArrayList<>();

    public void addSetup(String setupName, int snapshotsCleared) {
        entries.add(new Entry(setupName, snapshotsCleared));
    }

    /** Records a setup whose snapshots were discarded; no-op if {@code snapshotNames} is null or empty. */
    public void addDiscardedSnapshots(String setupName, List<String> snapshotNames) {
        // An empty list is skipped so hasChanges() and the message list only setups that really
        // lost snapshots.
        if (snapshotNames != null && !snapshotNames.isEmpty()) {
            discardedEntries.add(new DiscardedEntry(setupName, snapshotNames));
        }
    }

    /** Records the library repairs made while loading (one description each); null is ignored. */
    public void addLibraryReplacements(List<String> replacements) {
        if (replacements != null) {
            libraryReplacements.addAll(replacements);
        }
    }

    public boolean hasChanges() {
        return !entries.isEmpty() || !discardedEntries.isEmpty() || !libraryReplacements.isEmpty();
    }

    /**
     * Returns the live list, not a copy; callers can modify the report through it.
     */
    public List<Entry> getEntries() {
        return entries;
    }

    public List<DiscardedEntry> getDiscardedEntries() {
        return discardedEntries;
    }

    /**
     * Builds the user-facing message from {@link #toSections()} and {@link #closingNote()}.
     * Returns an empty string when nothing was recorded.
     */
    public String toUserMessage() {
        StringBuilder sb = new StringBuilder();
        toSections().forEach((heading, items) -> {
            // A blank line separates the sections; each item line begins with a bullet.
            if (sb.length() > 0) sb.append("\n\n");
            sb.append(heading).append("\n");
            items.forEach(item -> sb.append("\n  \u2022 ").append(item));
        });
        String note = closingNote();
        if (note != null) {
            sb.append("\n\n").append(note);
        }
        return sb.toString();
    }

    /**
     * One section per non-empty bucket, in insertion order: the heading mapped to its item lines.
     */
    public Map<String, List<String>> toSections() {
        Map<String, List<String>> sections = new LinkedHashMap<>();
        if (!entries.isEmpty()) {
            List<String> items = new ArrayList<>();
            for (Entry entry : entries) {
                // The count is shown only when above zero, singular for exactly 1.
                String item = entry.getSetupName();
                if (entry.getSnapshotsCleared() > 0) {
                    item += " (and " + entry.getSnapshotsCleared()
                            + (entry.getSnapshotsCleared() == 1 ? " snapshot)" : " snapshots)");
                }
                items.add(item);
            }
            sections.put("The speaker library changed since this project was saved, so optimised EQ was cleared and reset to defaults for:", items);
        }
        if (!discardedEntries.isEmpty()) {
            List<String> items = new ArrayList<>();
            for (DiscardedEntry entry : discardedEntries) {
                // One line per discarded snapshot, as "setup – snapshot", so a setup with
                // several snapshots repeats its name.
                for (String name : entry.getSnapshotNames()) {
                    items.add(entry.getSetupName() + " \u2013 " + name);
                }
            }
            sections.put("The following slice snapshots were saved against obsolete loudspeaker data, so these have been removed:", items);
        }
        if (!libraryReplacements.isEmpty()) {
            sections.put("The following loudspeaker library items are no longer available and were replaced or removed:",
                    new ArrayList<>(libraryReplacements));
        }
        return sections;
    }

    /**
     * The trailing guidance line, or null when no slice data was cleared or discarded.
     */
    public String closingNote() {
        if (!entries.isEmpty() || !discardedEntries.isEmpty()) {
            return "Re-run Slice EQ optimisation on these arrays to re-optimise, then save the project to complete the update.";
        }
        return null;
    }
}
