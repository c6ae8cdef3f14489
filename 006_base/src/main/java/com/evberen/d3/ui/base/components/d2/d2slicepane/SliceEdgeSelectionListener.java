package com.evberen.d3.ui.base.components.d2.d2slicepane;

import com.evberen.d3.ui.base.components.d2.d2slicepane.model.ShellPart;

/**
 * Listener notified when the selection of a slice edge changes
 */
@FunctionalInterface
public interface SliceEdgeSelectionListener {
    /**
     * Receives the start part of the edge whose selection changed.
     */
    void handleSlicePartSelectionEvent(ShellPart startShellPart);
}
