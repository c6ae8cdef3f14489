/*
 * Constant colours for drag handles, all fully opaque; the three DEFAULT_ entries alias other
 * colours, so each role follows its source colour.
 */
package com.evberen.common.ui.components.positionmarker.handles;

import javafx.scene.paint.Color;

/**
 * A contract for default colours used with drag handles.
 */
public interface HandleColours {
    public static final Color RED = Color.RED;
    public static final Color GREEN = Color.GREEN;
    public static final Color BLUE = Color.BLUE;
    public static final Color LIGHT_GREY = new Color(0.863, 0.863, 0.863, 1.0);
    public static final Color DARK_GREY = new Color(0.239, 0.241, 0.2315, 1.0);
    public static final Color SLICE_PLAIN_ARROW_COLOR = new Color(0.498, 0.25, 0.0, 1.0);
    /**
     * OriginMarker uses this as its sphere's diffuse colour.
     */
    public static final Color DEFAULT_COLOR = LIGHT_GREY;
    /**
     * StylingHelper pairs this with 0.3 opacity for DISABLED.
     */
    public static final Color DEFAULT_DISABLED_COLOR = DARK_GREY;
    public static final Color DEFAULT_SELECTED_COLOR = Color.BLACK;
}
