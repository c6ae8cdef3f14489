/*
 * Snaps a requested 2D position onto the model's user section and stores the result as the
 * reference position, keeping a copy of the old one for undo. While dragging, later commands hand
 * their target to an earlier one through mergeValues.
 */
package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.domain.ReferencePositionSnapping;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.ReferencePosition;

/**
 * Moves the reference position (the normalisation point) onto the nearest point of the user
 * section; the moves of one drag merge into one undo step.
 */
public class SliceReferencePositionSetCommand extends MergeableSliceCommand {

    private final D4SliceModel sliceModel;
    /**
     * Not final because mergeValues replaces it with the target of a merged command.
     */
    private Position2D newPosition;
    private ReferencePosition previousReferencePosition;

    public SliceReferencePositionSetCommand(D4SliceModel sliceModel, Position2D newPosition) {
        this.sliceModel = sliceModel;
        this.newPosition = newPosition;
    }

    @Override
    public void execute() {
        SliceGuards.requireUserSection(sliceModel);
        SliceGuards.requireValidCoordinates(newPosition, "reference position");

        // A null here records that no reference position was set, so undo restores that absence.
        previousReferencePosition = sliceModel.getReferencePosition() != null
                ? new ReferencePosition(sliceModel.getReferencePosition()) : null;
        // Only X and Z reach the snapping, and it gets the user section that the guard above
        // requires.
        sliceModel.setReferencePosition(ReferencePositionSnapping.snap(
                newPosition.getX(), newPosition.getZ(), sliceModel.getUserSection()));
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    public void undo() {
        sliceModel.setReferencePosition(previousReferencePosition);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    protected boolean isSameTarget(MergeableSliceCommand other) {
        // Models are compared by identity. The cast throws ClassCastException if other is a
        // different command type.
        return ((SliceReferencePositionSetCommand) other).sliceModel == sliceModel;
    }

    @Override
    protected void mergeValues(MergeableSliceCommand other) {
        // Only the target is taken over. This command keeps its own previousReferencePosition, so
        // undoing the merged step restores the value captured by this command's execute.
        this.newPosition = ((SliceReferencePositionSetCommand) other).newPosition;
    }

    @Override
    public String toString() {
        return "Move Reference Position";
    }
}
