package com.evberen.d3.ui.base.components.solve;

/**
 * Callback invoked when the user clicks the solve button.
 */
@FunctionalInterface
public interface SolveTrigger {

    /**
     * Called when the user clicks the solve button.
     *
     * @param onComplete callback to invoke when the solve finishes
     */
    void onClick(Runnable onComplete);
}
