/*
 * Snaps the requested point onto the user section and stores it as the start or the stop marker,
 * then marks the acoustics stale. Both markers are saved before the change, and both are put back
 * on undo. Drag steps merge only for the same slice and the same marker, keeping the markers saved
 * by the first step.
 */
package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.domain.GeometryUtils;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;

/**
 * Moves the start or the stop coverage extent marker onto the nearest point of the user section;
 * the moves of one drag merge into one undo step.
 */
public class CoverageExtentPositionSetCommand extends MergeableSliceCommand {

    private final D4SliceModel sliceModel;
    private final boolean start;
    private Position2D newPosition;
    private Position2D previousStart;
    private Position2D previousStop;

    /**
     * @param start true for the start marker, false for the stop marker
     */
    public CoverageExtentPositionSetCommand(D4SliceModel sliceModel, boolean start, Position2D newPosition) {
        this.sliceModel = sliceModel;
        this.start = start;
        this.newPosition = newPosition;
    }

    @Override
    public void execute() {
        // A user section is required, because snapping is done against its segments.
        SliceGuards.requireUserSection(sliceModel);
        SliceGuards.requireValidCoordinates(newPosition, start ? "start extent" : "stop extent");

        // Both markers are saved, so undo writes the pair back as it was, whichever marker moved.
        previousStart = sliceModel.getStartCoverageExtentPosition();
        previousStop = sliceModel.getStopCoverageExtentPosition();

        GeometryUtils.SnapResult snapped = GeometryUtils.snapToNearestSegment(
                newPosition.getX(), newPosition.getZ(), sliceModel.getUserSection());
        // Only the snapped point is stored, never the raw newPosition.
        Position2D position = new Position2D(snapped.x(), snapped.z());
        if (start) {
            sliceModel.setStartCoverageExtentPosition(position);
        } else {
            sliceModel.setStopCoverageExtentPosition(position);
        }
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    public void undo() {
        sliceModel.setStartCoverageExtentPosition(previousStart);
        sliceModel.setStopCoverageExtentPosition(previousStop);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    protected boolean isSameTarget(MergeableSliceCommand other) {
        CoverageExtentPositionSetCommand cmd = (CoverageExtentPositionSetCommand) other;
        // The start flag is part of the target, so moving the start and then the stop gives two
        // undo steps.
        return cmd.sliceModel == sliceModel && cmd.start == start;
    }

    @Override
    protected void mergeValues(MergeableSliceCommand other) {
        // The merged command's previousStart and previousStop are dropped, so undo returns to the
        // markers as they were before the drag.
        this.newPosition = ((CoverageExtentPositionSetCommand) other).newPosition;
    }

    @Override
    public String toString() {
        return start ? "Move Coverage Start" : "Move Coverage Stop";
    }
}
