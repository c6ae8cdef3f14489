package com.evberen.d3.ui.base.components.slice.d4.render;

import com.evberen.d3.model.project.venue.slice.d4.CoverageType;

import javafx.scene.paint.Color;

/**
 * Canonical colour definitions for all D⁴ visualisation slice layers.
 * <p>
 * Colours are organised by:
 * <ol>
 *   <li>Static, non-coverage-related colours (e.g., section, array face, aiming line).</li>
 *   <li>Coverage-type colours, accessed through {@link #forCoverage}.</li>
 * </ol>
 * This class is stateless and cannot be instantiated.
 * </p>
 */
public final class SliceColours {

    /** Colour for slice section lines. */
    public static final Color SLICE_SECTION = Color.color(0.66, 0.66, 0.66);

    /** Colour for the Bounding Box rectangle. */
    public static final Color BOUNDING_BOX = Color.DARKGRAY;

    /** Colour for the aiming line. */
    public static final Color AIMING_LINE = Color.ORANGE;

    /** Semi-transparent colour for the array face. */
    public static final Color ARRAY_FACE = Color.DARKBLUE.deriveColor(0, 1.0, 1.0, 0.4);

    /** Colour for the array edge. */
    public static final Color ARRAY_EDGE = Color.DARKBLUE;

    /** Colour for the source-position marker. */
    public static final Color SOURCE_MARKER = Color.YELLOW;

    /** Colour for the reference-position marker. */
    public static final Color REFERENCE_MARKER = Color.HOTPINK;

    /** Colour for the Active Receiver Point sliding marker. */
    public static final Color ACTIVE_RECEIVER_POINT_MARKER = Color.YELLOW;

    /** Colour for the start Coverage Extent marker. */
    public static final Color COVERAGE_EXTENT_START = Color.LIME;

    /** Colour for the stop Coverage Extent marker. */
    public static final Color COVERAGE_EXTENT_STOP = Color.RED;

    /** Colour for the trim-height marker. */
    public static final Color TRIM_HEIGHT_MARKER = Color.CYAN;

    /** Colour for the audience line. */
    public static final Color AUDIENCE_LINE = Color.LIME;

    /** Colour for user-section vertex fill. */
    public static final Color VERTEX_FILL = Color.WHITE;

    /** Colour for user-section vertex stroke. */
    public static final Color VERTEX_STROKE = Color.BLACK;

    /**
     * The private constructor means the class holds only constants and a static lookup.
     */
    private SliceColours() {
        // prevent instantiation.
    }

    /**
     * Returns the colour used to represent a given coverage type.
     *
     * @param type the coverage type; must not be null.
     *
     * @return the colour for the given coverage type.
     */
    public static Color forCoverage(CoverageType type) {
        // A switch expression over the enum: a null type throws NullPointerException, and an added
        // enum constant stops compilation until it is handled here.
        return switch(type) {
            // AVOID shares red with COVERAGE_EXTENT_STOP, and AUDIENCE_LINE shares lime with
            // COVERAGE_EXTENT_START.
            case AUDIENCE   -> Color.GREEN;
            case AVOID      -> Color.RED;
            case HARD_AVOID -> Color.BLUE;
            case DONT_CARE  -> Color.GREY;
        };
    }
}
