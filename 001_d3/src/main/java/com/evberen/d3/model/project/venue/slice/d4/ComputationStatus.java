package com.evberen.d3.model.project.venue.slice.d4;

/**
 * Tracks the computation status of a slice's acoustic projection.
 *
 * <p>The status indicates whether the projection is current (clean), stale due to
 * a change (dirty), or currently being recalculated (computing).
 */
public enum ComputationStatus {

    /** Projection is current and valid. */
    CLEAN,

    /** Projection needs recalculation. */
    DIRTY,

    /** Projection computation is currently in progress. */
    COMPUTING
}
