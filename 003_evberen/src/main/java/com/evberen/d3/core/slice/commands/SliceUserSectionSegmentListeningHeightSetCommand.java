/*
 * Changes the listening height of one user-section segment and marks acoustic results dirty. It
 * runs no geometry or coverage cascade, since a height change leaves the section outline and
 * coverage untouched. undo puts back the height object that execute read.
 */
package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.ListeningHeight;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionSegment;

public class SliceUserSectionSegmentListeningHeightSetCommand extends D3Command {

    private final D4SliceModel sliceModel;
    private final int segmentIndex;
    private final ListeningHeight newHeight;
    private ListeningHeight previousHeight;

    public SliceUserSectionSegmentListeningHeightSetCommand(D4SliceModel sliceModel,
                                                              int segmentIndex,
                                                              ListeningHeight newHeight) {
        this.sliceModel = sliceModel;
        this.segmentIndex = segmentIndex;
        this.newHeight = newHeight;
    }

    @Override
    public void execute() {
        SliceGuards.requireUserSection(sliceModel);
        SliceGuards.requireValidSegmentIndex(segmentIndex, sliceModel.getUserSection());

        UserSectionSegment seg = sliceModel.getUserSection().getSegment(segmentIndex);
        // The previous height is stored as the object the segment returned.
        previousHeight = seg.getListeningHeight();
        seg.setListeningHeight(newHeight);

        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    public void undo() {
        // undo runs no guards. It relies on the section and index still being valid.
        sliceModel.getUserSection().getSegment(segmentIndex)
                .setListeningHeight(previousHeight);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    public String toString() {
        return "Set Listening Height";
    }
}
