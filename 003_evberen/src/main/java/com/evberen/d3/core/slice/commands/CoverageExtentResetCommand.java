package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;

/**
 * Puts both coverage extent markers back where the segments' base coverage places them, so they
 * track the coverage again (both cleared when no segment is audience).
 */
public class CoverageExtentResetCommand extends D3Command {

    private final D4SliceModel sliceModel;
    private Position2D previousStart;
    private Position2D previousStop;

    public CoverageExtentResetCommand(D4SliceModel sliceModel) {
        this.sliceModel = sliceModel;
    }

    @Override
    public void execute() {
        SliceGuards.requireSliceModel(sliceModel);
        // Read before the cascade overwrites them.
        previousStart = sliceModel.getStartCoverageExtentPosition();
        previousStop = sliceModel.getStopCoverageExtentPosition();
        // Tracking recomputes the markers from the base coverage.
        SliceCascades.applySyncCoverageCascade(sliceModel, true);
    }

    @Override
    public void undo() {
        // Undo puts back only the two marker positions, then marks the acoustics dirty.
        sliceModel.setStartCoverageExtentPosition(previousStart);
        sliceModel.setStopCoverageExtentPosition(previousStop);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    public String toString() {
        return "Reset Coverage Extents";
    }
}
