package com.evberen.d3.model.project.venue.shell.base;

/**
 * Records which path created a face: legacy load, SketchUp import or native creation.
 */
public enum FaceCreationOrigin {
    /**
     * The face was loaded from a legacy Display2 project.
     */
    DISPLAY_2,
    /**
     * The face was created during a SketchUp import.
     */
    SKETCH_UP,
    /**
     * The face was created natively.
     */
    NATIVE,
}
