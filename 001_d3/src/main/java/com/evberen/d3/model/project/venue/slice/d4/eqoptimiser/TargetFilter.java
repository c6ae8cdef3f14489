/*
 * Lists one target filter, System, which is the default targetFilterName.
 */
package com.evberen.d3.model.project.venue.slice.d4.eqoptimiser;

public enum TargetFilter {
    System;
}
