package com.evberen.d3.ui.base.components.rigging.pdf;

import javafx.scene.paint.Color;

/**
 * Page geometry and colours shared by the rigging-list PDF export.
 *
 * <p>Geometry is in millimetres on A4 portrait, expressed from the <b>top</b>
 * of the page.</p>
 */
public final class RiggingPdfStyle {

    private RiggingPdfStyle() {
    }

    // =========================================================================
    // Page geometry  (mm, A4 portrait, y from top)
    // =========================================================================

    public static final double PW = 210.0;     // A4 width
    public static final double PH = 297.0;     // A4 height

    public static final double M = 14.0;      // horizontal margin
    /**
     * CW is 210 less two 14 mm margins, which is 182 mm; the derived columns below follow from it.
     */
    public static final double CW = PW - 2 * M; // content width = 182 mm

    // Band heights across the full page.
    public static final double HDR_H = 14.0;    // page header (logos)
    public static final double SUBHDR_H = 10.0; // array sub-header (dark)

    // Two-column data body
    public static final double BODY_Y = 27.0;   // top of the body
    public static final double L_W = 72.0;      // left column width
    public static final double GAP = 4.0;      // gutter between columns
    /**
     * The right column starts at 14 plus 72 plus 4, which is 90 mm, and its width is 182 less 72
     * and 4, which is 106 mm.
     */
    public static final double R_X = M + L_W + GAP;   // 90
    public static final double R_W = CW - L_W - GAP;  // 106

    // Row heights
    public static final double SRH = 7.0;      // spec row height
    public static final double TRH = 6.0;      // truss row height
    public static final double THH = 8.0;      // spec table header height

    public static final int ROWS = 24;      // uniform body row count

    // =========================================================================
    // Colours  (R,G,B 0-255)
    // =========================================================================

    public static final Color HDR_BG = rgb(0, 0, 0);
    public static final Color SUBHDR_BG = rgb(0x30, 0x30, 0x30);
    public static final Color TBL_HDR_BG = rgb(0xF5, 0xF5, 0xF5);
    public static final Color ALT_ROW_BG = rgb(0xFA, 0xFA, 0xFC);
    public static final Color DIVIDER = rgb(0xD2, 0xD2, 0xD2);
    public static final Color LABEL_TXT = rgb(0x82, 0x82, 0x82);
    public static final Color BODY_TXT = rgb(0x1A, 0x1A, 0x1A);
    public static final Color PASS_TXT = rgb(0x00, 0x99, 0x00);
    public static final Color FAIL_TXT = rgb(0x99, 0x00, 0x00);
    public static final Color MUTED_TXT = rgb(0xA0, 0xA0, 0xA0);
    public static final Color WHITE_TXT = rgb(0xFF, 0xFF, 0xFF);
    public static final Color ACCENT_TXT = rgb(0x2A, 0x66, 0xFF); // blue
    public static final Color TRIM_TXT = rgb(0x1E, 0x9B, 0x5F); // green
    public static final Color BOTTOM_TXT = rgb(0x7D, 0x4B, 0xC8); // purple

    // =========================================================================
    // Placeholder
    // =========================================================================

    public static final String MISSING = "—";

    /**
     * Channels range from 0 to 255 with full opacity.
     */
    private static Color rgb(int r, int g, int b) {
        return Color.rgb(r, g, b);
    }

}
