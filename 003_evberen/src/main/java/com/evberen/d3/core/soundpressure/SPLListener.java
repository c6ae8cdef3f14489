package com.evberen.d3.core.soundpressure;

import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;

/**
 *
 * Interface for events that occur during SPL calculation.
 */
public interface SPLListener {

    /**
     * Called when an SPL calculation begins.
     */
    public void handleSPLStarted();

    public void handleSPLFinished();

    public void handleSPLCancelled();

    /**
     * Notification method that gets called when a batch of SPL calculation is completed
     *
     * @param batch
     */
    public void handleSPLBatchStateChanged(SPLCalcBatch batch);
}
