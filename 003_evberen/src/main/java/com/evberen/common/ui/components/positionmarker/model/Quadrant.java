/*
 * Declares four constants, A, S, T and C, with no fields or behaviour.
 */
package com.evberen.common.ui.components.positionmarker.model;

public enum Quadrant {
    A,
    S,
    T,
    C
}
