package com.evberen.d3.ui.base.components.slice.d4.render;

import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.ImageCursor;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Transform;

/**
 * Provides cursor shapes for the D⁴ Visualisation Slice Pane tools.
 * <p>
 * Each cursor is an arrow with a plus or minus sign, rendered from SVG paths.
 * </p>
 * <p>
 * Cursors are lazily-created and cached for reuse.
 * </p>
 *
 */
public final class SliceCursors {

    private static final int CURSOR_SIZE = 32;
    private static final double SVG_SIZE = 24.0;
    /**
     * 32 / 24 ≈ 1.333. The 24-unit SVG artwork is scaled up to fill the 32 px image.
     */
    private static final double SCALE = CURSOR_SIZE / SVG_SIZE;

    private static final String CURSOR_PATH =
        "M5 4.65v15.81l3.34-4.58L11.45 22l3.94-2-3-6.05h5.45zm9.05 15l-2.16 1.09L8.5 14 6 17.39V6.62L14.75 13h-4z";

    private static final String PLUS_PATH  = "M23 5v1h-4v4h-1V6h-4V5h4V1h1v4z";
    private static final String MINUS_PATH = "M14 5h9v1H14z";

    /**
     * The cursors are built lazily and cached without synchronisation, so they are meant to be
     * used from the FX thread.
     */
    private static Cursor addVertexCursor;
    private static Cursor deleteVertexCursor;

    /**
     * Cursor.HAND is exposed directly, so this entry needs no lazy creation.
     */
    public static final Cursor TOOL_HAND = Cursor.HAND;

    private SliceCursors() {
        // prevent instantiation.
    }

    public static Cursor getAddVertexCursor() {
        if ( addVertexCursor == null ) {
            addVertexCursor = createSvgCursor(PLUS_PATH);
        }
        return addVertexCursor;
    }

    public static Cursor getDeleteVertexCursor() {
        if ( deleteVertexCursor == null ) {
            deleteVertexCursor = createSvgCursor(MINUS_PATH);
        }
        return deleteVertexCursor;
    }

    private static Cursor createSvgCursor(String signPath) {
        // Any failure while building the cursor returns CROSSHAIR. Because that result is cached,
        // the fallback sticks for the rest of the session.
        try {
            SVGPath cursorArrow = new SVGPath();
            cursorArrow.setContent(CURSOR_PATH);
            cursorArrow.setFill(Color.BLACK);
            cursorArrow.setStroke(Color.WHITE);
            // The white outline keeps the black shape visible over dark content.
            cursorArrow.setStrokeWidth(0.5);

            SVGPath sign = new SVGPath();
            sign.setContent(signPath);
            sign.setFill(Color.BLACK);
            sign.setStroke(Color.WHITE);
            sign.setStrokeWidth(0.5);

            Group group = new Group(cursorArrow, sign);

            SnapshotParameters params = new SnapshotParameters();
            params.setFill(Color.TRANSPARENT);
            // Scales the snapshot so the drawing fills the target image. Anything drawn beyond 24
            // SVG units is cut off.
            params.setTransform(Transform.scale(SCALE, SCALE));
            // The viewport keeps the SVG origin at the image origin, so the hotspot lands on the tip.
            params.setViewport(new Rectangle2D(0, 0, CURSOR_SIZE, CURSOR_SIZE));

            WritableImage image = group.snapshot(params, new WritableImage(CURSOR_SIZE, CURSOR_SIZE));

            // hotspot at the tip of the arrow path.
            double hotspotX = 5 * SCALE;
            // At scale 1.333, this gives 5 → 6.67 (rounded to 7) and 4.65 → 6.2 (rounded to 6).
            double hotspotY = 4.65 * SCALE;

            return new ImageCursor(image, Math.round(hotspotX), Math.round(hotspotY));
        } catch (Exception e) {
            return Cursor.CROSSHAIR;
        }
    }
}
