package com.evberen.common.utils.taskprogress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A delegate with no display: messages go to the debug log, progress is only summed, and a cancel
 * request is kept so a task without a progress bar can still be cancelled.
 */
public class NullProgressDelegate implements ProgressDelegate {

    private static final Logger LOGGER = LoggerFactory.getLogger(NullProgressDelegate.class);

    /**
     * Volatile, so a cancel set from another thread is seen by the polling task without a lock.
     */
    private volatile boolean cancelRequest;
    private double progress;

    @Override
    public void publishMessage(String message) {
        LOGGER.debug("Task message: {}", message);
    }

    @Override
    public synchronized void incrementProgress(double value) {
        // Capped at 1, so increments that add up to more than the whole still read as 1.
        progress = Math.min(progress + value, 1d);
    }

    public synchronized double getProgress() {
        return progress;
    }

    @Override
    public boolean isCancelRequest() {
        return cancelRequest;
    }

    @Override
    public void setCancelRequest() {
        cancelRequest = true;
    }

    @Override
    public synchronized void taskStarted() {
        // Resets only the progress; a cancel request stays set for later tasks.
        progress = 0d;
    }

    @Override
    public void taskFinished() {
        LOGGER.debug("Task finished, progress {}", getProgress());
    }

}
