/*
 * Chooses which progress display executeTask attaches to a started background task.
 */
package com.evberen.d3.ui.base.services.concurency;

public enum ProgressBarType {
    MODAL_DIALOG, IN_STATUS_BAR, NONE
}
