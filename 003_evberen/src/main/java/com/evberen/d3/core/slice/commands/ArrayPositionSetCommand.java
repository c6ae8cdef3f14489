/*
 * Moves the whole array by the offset from the current source position to the new one, then stores
 * the new source position. Undo restores the snapshot taken before the first move of a drag.
 */
package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;

/**
 * Moves the array (its source position, cabinet outlines and aiming lines) to a new position in
 * the section plane; the moves of one drag merge into one undo step.
 */
public class ArrayPositionSetCommand extends MergeableSliceCommand {

    private final D4SliceModel sliceModel;
    private Position2D newPosition;
    private SliceArrayGeometry.Snapshot previous;

    public ArrayPositionSetCommand(D4SliceModel sliceModel, Position2D newPosition) {
        this.sliceModel = sliceModel;
        this.newPosition = newPosition;
    }

    @Override
    public void execute() {
        SliceGuards.requireSliceModel(sliceModel);
        SliceGuards.requireValidCoordinates(newPosition, "array position");

        previous = SliceArrayGeometry.Snapshot.of(sliceModel);
        Position2D current = sliceModel.getSourcePosition();
        // Without a current source position there is no offset, so only the position is set and
        // the outlines stay where they are.
        if (current != null) {
            // With angle 0, only the shift applies. For example, current (2,5) and new (3,4) shift
            // every outline, edge and aiming start by (1,-1), and the aiming lines are cut again
            // against the slice.
            SliceArrayGeometry.transform(sliceModel, c -> true, current, 0.0,
                    newPosition.getX() - current.getX(), newPosition.getZ() - current.getZ());
        }
        sliceModel.setSourcePosition(newPosition);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    public void undo() {
        previous.restore(sliceModel);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    protected boolean isSameTarget(MergeableSliceCommand other) {
        return ((ArrayPositionSetCommand) other).sliceModel == sliceModel;
    }

    @Override
    protected void mergeValues(MergeableSliceCommand other) {
        this.newPosition = ((ArrayPositionSetCommand) other).newPosition;
    }

    @Override
    public String toString() {
        return "Move Array";
    }
}
