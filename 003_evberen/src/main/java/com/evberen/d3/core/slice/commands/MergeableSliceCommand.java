package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.commands.Command;
import com.evberen.d3.core.commands.D3Command;

/**
 * A slice edit that is repeated many times during one drag: a following command of the same
 * class on the same target is folded into this one, so one undo reverts the whole drag.
 */
public abstract class MergeableSliceCommand extends D3Command {

    @Override
    public boolean canMerge(Command command) {
        // The exact class is compared, so a subclass never merges with its parent and the casts
        // below always get this class.
        return command != null && command.getClass() == getClass()
                && isSameTarget((MergeableSliceCommand) command);
    }

    @Override
    public void merge(Command command) {
        // Assumes canMerge was true for command; otherwise the cast throws.
        mergeValues((MergeableSliceCommand) command);
    }

    /**
     * @param other a command of the same class
     * @return true if other edits the same thing as this command
     */
    protected abstract boolean isSameTarget(MergeableSliceCommand other);

    /**
     * Takes the new values of other (already executed) while keeping this command's previous
     * values, so undo returns to the state before the first command.
     */
    protected abstract void mergeValues(MergeableSliceCommand other);
}
