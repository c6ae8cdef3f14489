/*
 * Flag values for speakers; the only constant is IMPORTED_FROM_D2.
 */
package com.evberen.d3.model.project.soundsystem.base;

public enum SpeakerFlag {
    IMPORTED_FROM_D2,
}
