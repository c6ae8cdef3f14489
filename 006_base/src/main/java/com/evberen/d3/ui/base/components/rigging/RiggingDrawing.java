package com.evberen.d3.ui.base.components.rigging;

/**
 * A lifting drawing that can draw itself onto any {@link Renderer2D} backend.
 */
public interface RiggingDrawing {

    /**
     * The height this drawing needs for a surface {@code width} units wide,
     * so consumers can size their surface before drawing.
     */
    double preferredHeight(double width);

    /** Draws the drawing into {@code r}'s surface. */
    void render(Renderer2D r);
}
