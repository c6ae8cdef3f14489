package com.evberen.common.ui.utils;

/**
 * The states a task reports to its progress monitor.
 */
public enum ProgressMonitorState {

    RUNNING,
    DONE,
    FAILED,
    CANCELLED

}
