package com.evberen.common.progress;

import com.evberen.common.ui.utils.ProgressMonitorState;

/**
 * Shows the progress of a task that reports to it; may be called from any thread. Cancelling only
 * raises a flag that the task polls.
 */
public interface ProgressMonitor {

    /** Progress as a fraction from 0 to 1. */
    void setProgress(double progress);

    void setState(ProgressMonitorState state);

    void setMessage(String message);

    /**
     * The task sees this only through isCanceled, so it runs on until its next check.
     */
    void cancel();

    boolean isCanceled();

    boolean isRunning();

}
