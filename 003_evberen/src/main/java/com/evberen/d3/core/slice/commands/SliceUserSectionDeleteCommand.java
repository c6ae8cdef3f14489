/*
 * Deletes the slice's user section by running the user-section-deleted cascade. First it records
 * every model value that cascade may alter: the user section, receiver section, receiver points,
 * both coverage extents and the reference position. undo writes all six back directly and only
 * marks acoustic results dirty, rather than rerunning a geometry cascade.
 */
package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.D4ReceiverPoint;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.ReceiverSection;
import com.evberen.d3.model.project.venue.slice.d4.ReferencePosition;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;

import java.util.List;

public class SliceUserSectionDeleteCommand extends D3Command {

    private final D4SliceModel sliceModel;
    private UserSection previousUserSection;
    private ReceiverSection previousReceiverSection;
    private List<D4ReceiverPoint> previousReceiverPoints;
    private Position2D previousStartExtent;
    private Position2D previousStopExtent;
    private ReferencePosition previousReferencePosition;

    public SliceUserSectionDeleteCommand(D4SliceModel sliceModel) {
        this.sliceModel = sliceModel;
    }

    @Override
    public void execute() {
        SliceGuards.requireSliceModel(sliceModel);

        previousUserSection = sliceModel.getUserSection() != null
                ? new UserSection(sliceModel.getUserSection()) : null;
        previousReceiverSection = sliceModel.getReceiverSection() != null
                ? new ReceiverSection(sliceModel.getReceiverSection()) : null;
        // The receiver point list is held as the object the model returns, not rebuilt.
        previousReceiverPoints = sliceModel.getReceiverPoints();
        previousStartExtent = sliceModel.getStartCoverageExtentPosition();
        previousStopExtent = sliceModel.getStopCoverageExtentPosition();
        previousReferencePosition = sliceModel.getReferencePosition() != null
                ? new ReferencePosition(sliceModel.getReferencePosition()) : null;

        // The cascade does the actual removal. Anything it changes must be captured above, or undo
        // cannot restore it.
        SliceCascades.applyUserSectionDeletedCascade(sliceModel);
    }

    @Override
    public void undo() {
        sliceModel.setUserSection(previousUserSection);
        sliceModel.setReceiverSection(previousReceiverSection);
        sliceModel.setReceiverPoints(previousReceiverPoints);
        sliceModel.setStartCoverageExtentPosition(previousStartExtent);
        sliceModel.setStopCoverageExtentPosition(previousStopExtent);
        sliceModel.setReferencePosition(previousReferencePosition);
        // The geometry-derived values were restored explicitly above, so only the acoustic results
        // need flagging.
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    public String toString() {
        return "Delete User Section";
    }
}
