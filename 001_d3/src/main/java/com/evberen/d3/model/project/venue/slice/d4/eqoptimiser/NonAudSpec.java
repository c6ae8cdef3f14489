package com.evberen.d3.model.project.venue.slice.d4.eqoptimiser;

/**
 * Non-audible target modes for the 2D acoustics EQ optimisation.
 */
public enum NonAudSpec {

    /** Perturbed non-audible target — default mode. */
    perturbed,

    /** Uniform non-audible target. */
    uniform
}
