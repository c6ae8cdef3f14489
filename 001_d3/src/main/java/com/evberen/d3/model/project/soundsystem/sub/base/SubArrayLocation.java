/*
 * Lists where a sub array is placed: flown or on the ground.
 */
package com.evberen.d3.model.project.soundsystem.sub.base;

public enum SubArrayLocation {
    Flown,
    Ground
}
