package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;

/**
 * Replaces all EQ optimiser parameters of the slice at once. The model gets its own copy, so
 * later changes to the given parameters do not reach it.
 */
public class EqOptimiserSetCommand extends D3Command {

    private final D4SliceModel sliceModel;
    private final D4EqOptimiserModel newParams;
    private D4EqOptimiserModel previousParams;

    public EqOptimiserSetCommand(D4SliceModel sliceModel, D4EqOptimiserModel newParams) {
        this.sliceModel = sliceModel;
        // Copied here so later edits by the caller do not reach this command.
        this.newParams = new D4EqOptimiserModel(newParams);
    }

    @Override
    public void execute() {
        SliceGuards.requireSliceModel(sliceModel);
        // Kept by reference; undo sets this very object back.
        previousParams = sliceModel.getEqOptimiser();
        // A fresh copy each time, so edits to the model's parameters never reach newParams.
        sliceModel.setEqOptimiser(new D4EqOptimiserModel(newParams));
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    public void undo() {
        sliceModel.setEqOptimiser(previousParams);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    public String toString() {
        return "Set EQ Optimiser Parameters";
    }
}
