package com.evberen.common.core.config.types.components.positionmarker.handles.rotation;

/**
 * Which rotation handles follow each other: NONE, VERTICAL (tilt follows turn) or ALL (tilt
 * follows turn and turn follows tilt).
 */
public enum PairedAxisRotationStrategy
{
    /**
     * NONE means each handle turns on its own.
     */
    NONE,
    VERTICAL,
    ALL
}
