package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;

/**
 * Turns the whole array about its source position so that its mean aim (degrees above the
 * horizontal, negative = down) becomes the given angle; the splays between cabinets are kept.
 * Changes of one drag merge into one undo step.
 */
public class ArrayAimAngleSetCommand extends MergeableSliceCommand {

    private final D4SliceModel sliceModel;
    private double angleDeg;
    private SliceArrayGeometry.Snapshot previous;

    public ArrayAimAngleSetCommand(D4SliceModel sliceModel, double angleDeg) {
        this.sliceModel = sliceModel;
        this.angleDeg = angleDeg;
    }

    @Override
    public void execute() {
        SliceGuards.requireSliceModel(sliceModel);
        if (!Double.isFinite(angleDeg)) {
            throw new IllegalArgumentException("Aim angle must be finite");
        }
        // The snapshot is taken before turning, so undo puts back the exact points instead of
        // turning back with rounding drift.
        previous = SliceArrayGeometry.Snapshot.of(sliceModel);
        // Every cabinet turns by the same delta, so the splays stay. E.g. a mean aim of -5° and a
        // target of -8° give a turn of -3°. Throws when no cabinet is aimed.
        double delta = angleDeg - SliceArrayGeometry.arrayAimDegrees(sliceModel);
        // A null source position makes the origin the pivot.
        SliceArrayGeometry.transform(sliceModel, c -> true, sliceModel.getSourcePosition(), delta, 0.0, 0.0);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    public void undo() {
        previous.restore(sliceModel);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    protected boolean isSameTarget(MergeableSliceCommand other) {
        return ((ArrayAimAngleSetCommand) other).sliceModel == sliceModel;
    }

    @Override
    protected void mergeValues(MergeableSliceCommand other) {
        // previous stays that of the first command, so undo returns to before the drag.
        this.angleDeg = ((ArrayAimAngleSetCommand) other).angleDeg;
    }

    @Override
    public String toString() {
        return "Set Array Aim";
    }
}
