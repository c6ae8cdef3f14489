package com.evberen.d3.ui.base.services.slice;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects info for a user message about setups which had slice data auto-cleared.
 *
 * Spans both correction buckets: setups whose optimised data was cleared wholesale (entries)
 * and setups whose slice snapshots were saved against obsolete loudspeaker data
 * and therefore discarded (discardedEntries).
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

    public boolean hasChanges() {
        return !entries.isEmpty() || !discardedEntries.isEmpty();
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
     * Builds the user-facing message.
     * Covers both buckets; the trailing guidance line is emitted once and only when something
     * actually changed.
     */
    public String toUserMessage() {
        StringBuilder sb = new StringBuilder();
        if (!entries.isEmpty()) {
            sb.append("The speaker library changed since this project was saved, so optimised EQ was cleared and reset to defaults for:\n");
            for (Entry entry : entries) {
                // Each setup line begins with a bullet; the count is shown only when above zero,
                // singular for exactly 1.
                sb.append("\n  \u2022 ").append(entry.getSetupName());
                if (entry.getSnapshotsCleared() > 0) {
                    sb.append(" (and ").append(entry.getSnapshotsCleared())
                      .append(entry.getSnapshotsCleared() == 1 ? " snapshot)" : " snapshots)");
                }
            }
        }
        if (!discardedEntries.isEmpty()) {
            // A blank line separates the two sections only when both are present.
            if (!entries.isEmpty()) sb.append("\n\n");
            sb.append("The following slice snapshots were saved against obsolete loudspeaker data, so these have been removed:\n");
            for (DiscardedEntry entry : discardedEntries) {
                for (String name : entry.getSnapshotNames()) {
                    // One line per discarded snapshot, as "setup – snapshot", so a setup with
                    // several snapshots repeats its name.
                    sb.append("\n  \u2022 ").append(entry.getSetupName()).append(" \u2013 ").append(name);
                }
            }
        }
        if (!entries.isEmpty() || !discardedEntries.isEmpty()) {
            sb.append("\n\nRe-run Slice EQ optimisation on these arrays to re-optimise, then save the project to complete the update.");
        }
        // Returns an empty string when nothing was recorded.
        return sb.toString();
    }
}
