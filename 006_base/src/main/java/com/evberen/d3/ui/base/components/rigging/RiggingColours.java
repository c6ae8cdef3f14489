package com.evberen.d3.ui.base.components.rigging;

import com.evberen.d3.core.services.rigging.export.RiggingMaterials;

import javafx.scene.paint.Color;

/**
 * Theme-aware colour palette for the rigging drawings.
 *
 * <p>Colours that should flip with the app theme are centralised here so
 * that the light and dark variants stay in sync everywhere.
 */
public final class RiggingColours {

    private RiggingColours() {}

    // ── Theme palettes ────────────────────────────────────────────────────

    /**
     * Colours that depend on the active app theme.
     *
     * @param background    canvas / preview background
     * @param cabinet       cabinet box fill
     * @param frame         frame/chain member fill
     * @param hangDot       hang-point marker fill
     * @param boundingBox   system bounding box outline
     * @param rigging       rigging hardware (shackles, chains, links)
     * @param floor         ground/floor line
     * @param floorText     label drawn next to the ground line
     * @param title         headline text (title, system name)
     * @param subtitle      secondary text (subtitle, status line)
     * @param dimLine       dimension line + lead lines
     * @param dimText       dimension value text
     */
    public record Palette(
            Color background,
            Color cabinet,
            Color frame,
            Color hangDot,
            Color boundingBox,
            Color rigging,
            Color floor,
            Color floorText,
            Color title,
            Color subtitle,
            Color dimLine,
            Color dimText) {

        /** A copy with only the background replaced. */
        public Palette withBackground(Color background) {
            return new Palette(
                    background, cabinet, frame, hangDot, boundingBox, rigging,
                    floor, floorText, title, subtitle, dimLine, dimText);
        }
    }

    /** Dark palette. */
    public static final Palette DARK = new Palette(
            Color.web("#111318"),
            Color.web("#6688aa"),
            Color.web("#8ab8e8"),
            Color.web("#4499ff"),
            Color.web("#2a4f8a"),
            Color.web("#555555"),
            Color.web("#333344"),
            Color.web("#404055"),
            Color.web("#cccccc"),
            Color.web("#555555"),
            Color.web("#404050"),
            Color.web("#505060"));

    /** Light blueprint palette. */
    public static final Palette LIGHT = new Palette(
            Color.web("#f4f4f6"),
            Color.web("#556688"),
            Color.web("#3366aa"),
            Color.web("#2277ee"),
            Color.web("#cccccc"),
            Color.web("#aaaaaa"),
            Color.web("#bbbbcc"),
            Color.web("#888899"),
            Color.web("#222233"),
            Color.web("#888899"),
            Color.web("#aaaacc"),
            Color.web("#888899"));

    /** Light blueprint line work on a white page, derived from {@link #LIGHT}. */
    public static final Palette SCREEN = LIGHT.withBackground(Color.WHITE);

    // ── Categorical colours (theme-independent) ──────────────────────────

    /** Pick-point marker — red. */
    public static final Color PICK_POINT = Color.web("#e03131");

    /** Loudspeaker colour, shared with the export materials. */
    public static final Color LOUDSPEAKER = fromRgb(RiggingMaterials.LOUDSPEAKER_RGB);

    /** Grid colour, shared with the export materials. */
    public static final Color GRID = fromRgb(RiggingMaterials.GRID_RGB);

    /**
     * Expects at least three components, each 0–255; Color.rgb rejects values outside that range.
     * Because this is static, the call can appear above the method in the file.
     */
    private static Color fromRgb(int[] rgb) {
        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }

    /** Depth dimension line + label — blue. */
    public static final Color DIM_DEPTH = Color.web("#4499ff");

    /** Height dimension line + label — orange. */
    public static final Color DIM_HEIGHT = Color.web("#ff8c46");

    /** Trim dimension lines + labels — green. */
    public static final Color DIM_TRIM = Color.web("#44cc88");

    /** Bottom dimension line + label — purple. */
    public static final Color DIM_BOTTOM = Color.web("#aa88ff");
}
