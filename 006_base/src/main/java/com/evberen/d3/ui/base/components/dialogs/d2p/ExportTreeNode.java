package com.evberen.d3.ui.base.components.dialogs.d2p;

import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;

/**
 * Value held by each tree item: either an array header (snapshot null) or one user snapshot of a
 * setup.
 */
public class ExportTreeNode {

    private final SpeakerSetup setup;
    /** Null for an array header node, otherwise the snapshot of a snapshot node. */
    private final SliceSnapshot snapshot;
    private final String displayName;
    /**
     * Secondary information shown to the right of the node name (e.g. the speaker array
     * type for an array header). May be null.
     */
    private final String detail;
    /** Reason shown when the entity is disabled, or null for enabled items. */
    private final String disabledReason;

    private ExportTreeNode(SpeakerSetup setup,
                           SliceSnapshot snapshot,
                           String displayName,
                           String detail,
                           String disabledReason) {
        this.setup = setup;
        this.snapshot = snapshot;
        this.displayName = displayName;
        this.detail = detail;
        this.disabledReason = disabledReason;
    }

    /**
     * Speaker array header node. Each header stands for an original array alone or with its
     * mirror array/s, named e.g. 'Rider' or 'Rider/Rider_mirr'.
     */
    public static ExportTreeNode array(SpeakerSetup setup, String displayName,
                                       String detail, String disabledReason) {
        return new ExportTreeNode(setup, null, displayName, detail, disabledReason);
    }

    /**
     * Snapshot node, presented under the header of the array it belongs to.
     */
    public static ExportTreeNode snapshot(SpeakerSetup setup, SliceSnapshot snapshot, String disabledReason) {
        // Snapshot nodes take the snapshot's name and carry no detail text.
        return new ExportTreeNode(setup, snapshot, snapshot.getName(), null, disabledReason);
    }

    public SpeakerSetup getSetup() { return setup; }

    public SliceSnapshot getSnapshot() { return snapshot; }

    public boolean isSnapshot() { return snapshot != null; }

    public String getName() { return displayName; }

    public String getDetail() { return detail; }

    /**
     * Disabled state is derived only from the reason: a non-null reason means disabled.
     */
    public boolean isDisabled() { return disabledReason != null; }

    public String getDisabledReason() { return disabledReason; }

    /**
     * Preset name for the exported bundle entry: setup name and snapshot name joined by " - ".
     */
    public String getPresetName() {
        return setup.getName() + " - " + snapshot.getName();
    }

    @Override
    public String toString() {
        return getName();
    }
}
