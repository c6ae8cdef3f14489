/*
 * Replaces the slice model's section plane with a stored plane and keeps the plane it replaced, so
 * undo can put it back. Both directions mark the acoustic results dirty.
 */
package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.SectionPlane;

/**
 * Changes the orientation of the loudspeaker's section plane. The model gets its own copy of the
 * plane.
 */
public class SliceLoudspeakerOrientationSetCommand extends D3Command {

    private final D4SliceModel sliceModel;
    private final SectionPlane newSectionPlane;
    private SectionPlane previousSectionPlane;

    public SliceLoudspeakerOrientationSetCommand(D4SliceModel sliceModel, SectionPlane newSectionPlane) {
        this.sliceModel = sliceModel;
        // A new SectionPlane object is made here, and execute makes another one, so the plane the
        // model receives is never this stored object.
        this.newSectionPlane = new SectionPlane(newSectionPlane);
    }

    @Override
    public void execute() {
        SliceGuards.requireSliceModel(sliceModel);
        // The plane is kept as the same object the model returned. It is only filled here, so undo
        // expects execute to have run first.
        previousSectionPlane = sliceModel.getSectionPlane();
        sliceModel.setSectionPlane(new SectionPlane(newSectionPlane));
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    public void undo() {
        sliceModel.setSectionPlane(previousSectionPlane);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    public String toString() {
        return "Set Loudspeaker Orientation";
    }
}
