package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;

/**
 * Sets the splay of a cabinet: the angle between it and the cabinet above it (the first cabinet
 * has none). The cabinets below turn with it. Changes of one drag merge into one undo step.
 */
public class ArrayCabinetSplaySetCommand extends MergeableSliceCommand {

    private final D4SliceModel sliceModel;
    private final int cabinetIndex;
    private double splayDeg;
    private SliceArrayGeometry.Snapshot previous;

    public ArrayCabinetSplaySetCommand(D4SliceModel sliceModel, int cabinetIndex, double splayDeg) {
        this.sliceModel = sliceModel;
        this.cabinetIndex = cabinetIndex;
        this.splayDeg = splayDeg;
    }

    @Override
    public void execute() {
        SliceGuards.requireSliceModel(sliceModel);
        previous = SliceArrayGeometry.Snapshot.of(sliceModel);
        // Index 0, or an index at or past the cabinet count, throws. The cabinet at index and all
        // below it turn about its hinge.
        SliceArrayGeometry.setSplay(sliceModel, cabinetIndex, splayDeg);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    public void undo() {
        previous.restore(sliceModel);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    protected boolean isSameTarget(MergeableSliceCommand other) {
        ArrayCabinetSplaySetCommand cmd = (ArrayCabinetSplaySetCommand) other;
        // Only drags on the same cabinet merge; another cabinet starts a new undo step.
        return cmd.sliceModel == sliceModel && cmd.cabinetIndex == cabinetIndex;
    }

    @Override
    protected void mergeValues(MergeableSliceCommand other) {
        this.splayDeg = ((ArrayCabinetSplaySetCommand) other).splayDeg;
    }

    @Override
    public String toString() {
        // The label counts cabinets from 1; cabinetIndex counts from 0.
        return "Set Splay of Cabinet " + (cabinetIndex + 1);
    }
}
