package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.ComputationStatus;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.Acoustic2DModel;

/**
 * Marks the slice acoustics as being computed before a solve is started. Undo puts back the
 * results held before the calculation; redo puts back those held when it was undone (the solve
 * itself is not repeated).
 */
public class Acoustic2DCalculateCommand extends D3Command {

    private final D4SliceModel sliceModel;
    private Acoustic2DModel before;
    private Acoustic2DModel after;

    public Acoustic2DCalculateCommand(D4SliceModel sliceModel) {
        this.sliceModel = sliceModel;
    }

    @Override
    public void execute() {
        SliceGuards.requireSliceModel(sliceModel);
        if (sliceModel.getAcoustic2D() == null) {
            sliceModel.setAcoustic2D(new Acoustic2DModel());
        }
        // The copy is taken after a missing model was created, so before is never null. It is a
        // copy so that results written into the live model later do not change it.
        before = new Acoustic2DModel(sliceModel.getAcoustic2D());
        sliceModel.getAcoustic2D().setStatus(ComputationStatus.COMPUTING);
    }

    @Override
    public void undo() {
        // Taken at undo time, so redo puts back whatever the solve had written by then, results or
        // still COMPUTING.
        after = new Acoustic2DModel(sliceModel.getAcoustic2D());
        restore(before);
    }

    @Override
    public void redo() {
        restore(after);
    }

    private void restore(Acoustic2DModel state) {
        // Writes into the existing model instead of replacing it. A model created by execute
        // therefore stays after undo.
        sliceModel.getAcoustic2D().applyResults(state.getBaseResult(), state.getIdealResult(),
                state.getOptimisedResult(), state.getStatus());
    }

    @Override
    public String toString() {
        return "Calculate Acoustics";
    }
}
