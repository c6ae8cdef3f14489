package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;

/**
 * Sets the vertical coverage of a cabinet: the angle it spans down to the aim of the cabinet
 * below it (the last cabinet has none). The cabinets below turn to match. Changes of one drag
 * merge into one undo step.
 */
public class ArrayCabinetCoverageSetCommand extends MergeableSliceCommand {

    private final D4SliceModel sliceModel;
    private final int cabinetIndex;
    private double coverageDeg;
    private SliceArrayGeometry.Snapshot previous;

    public ArrayCabinetCoverageSetCommand(D4SliceModel sliceModel, int cabinetIndex, double coverageDeg) {
        this.sliceModel = sliceModel;
        this.cabinetIndex = cabinetIndex;
        this.coverageDeg = coverageDeg;
    }

    @Override
    public void execute() {
        SliceGuards.requireSliceModel(sliceModel);
        previous = SliceArrayGeometry.Snapshot.of(sliceModel);
        // The coverage of a cabinet is the splay of the cabinet below it.
        SliceArrayGeometry.setSplay(sliceModel, cabinetIndex + 1, coverageDeg);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    public void undo() {
        previous.restore(sliceModel);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    protected boolean isSameTarget(MergeableSliceCommand other) {
        ArrayCabinetCoverageSetCommand cmd = (ArrayCabinetCoverageSetCommand) other;
        // Drags on different cabinets stay separate undo steps.
        return cmd.sliceModel == sliceModel && cmd.cabinetIndex == cabinetIndex;
    }

    @Override
    protected void mergeValues(MergeableSliceCommand other) {
        this.coverageDeg = ((ArrayCabinetCoverageSetCommand) other).coverageDeg;
    }

    @Override
    public String toString() {
        // The label counts cabinets from 1; cabinetIndex counts from 0.
        return "Set Coverage of Cabinet " + (cabinetIndex + 1);
    }
}
