package com.evberen.d3.model.project.venue.slice.d4.eqoptimiser;

/**
 * Regularisation filter type for the 2D acoustics EQ optimisation.
 */
public enum RegFilterType {

    /** Classic regularisation. */
    classic,

    /** Low-shelf regularisation. */
    lfShelf
}
