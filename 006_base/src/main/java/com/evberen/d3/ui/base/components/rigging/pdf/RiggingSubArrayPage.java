/*
 * Lays out one PDF page summarising a sub array setup as three stacked sections: a six-column
 * parameter band, a beam shaping diagram, and a group schedule table with a notes box beside it.
 * draw calls the three section methods in order, and each returns the y coordinate where the next
 * section starts, so the sections never overlap. Text and filled shapes go through the
 * RiggingPdfPage given to the constructor, while its Renderer2D draws the dashed divider lines and
 * the diagram. Static helpers turn model values into fixed-format strings and show an em dash
 * where a value is missing.
 */
package com.evberen.d3.ui.base.components.rigging.pdf;

import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.core.services.rigging.RiggingPose;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.sub.base.SubOrientation;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.PatternType;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.SubArrayPattern;
import com.evberen.d3.ui.base.components.rigging.Renderer2D;
import com.evberen.d3.ui.base.components.rigging.SubArrayDiagram;

import java.util.List;
import java.util.Locale;

import javafx.scene.paint.Color;

/**
 * Composer for the <b>sub array summary</b> page: a compact summary band, the
 * shared {@link SubArrayDiagram} (beam shaping) and the sub zone group
 * schedule with a notes section beside it, all placed on a page-local
 * top-left grid.
 */
public class RiggingSubArrayPage {

    /**
     * The summary band is 13 tall: a 5-tall label strip on top and an 8-tall value strip below it.
     */
    private static final double SUM_H = 13.0;
    private static final double SUM_LBL_H = 5.0;
    private static final int SUM_COLS = 6;

    /**
     * The diagram body is 70 tall; drawDiagramBlock insets the diagram by 4 at the top and bottom,
     * which leaves 62 for it.
     */
    private static final double DIA_HDR_H = 6.5;
    private static final double DIA_BODY_H = 70.0;

    /** Print {@link SubArrayDiagram.Style} for the beam shaping diagram. */
    private static final SubArrayDiagram.Style DIAGRAM_STYLE = new SubArrayDiagram.Style(
            6.5, 11.0, 11.0, 4.0, 9.0, Double.NaN,
            4.5, 4.5, RiggingPdfStyle.BODY_TXT, RiggingPdfStyle.BODY_TXT,
            RiggingPdfStyle.MUTED_TXT, 0.20, 0.15, 0.8);

    /**
     * The GS_COL_W fractions add up to exactly 1.0, so the columns fill GS_W: 11, 22, 27.5, 27.5
     * and 22 wide. GS_COL_LABEL and each row's vals array are index-aligned with these fractions.
     */
    private static final double GS_W = 110.0;
    private static final double GS_HDR_H = 7.0;
    private static final double GS_ROW_H = 5.5;
    private static final double[] GS_COL_W = { 0.10, 0.20, 0.25, 0.25, 0.20 };
    private static final String[] GS_COL_LABEL = { "#", "HORIZONTAL °", "GAIN dB", "DELAY ms", "SUBS" };

    private final RiggingPdfPage page;
    private final Renderer2D r;

    public RiggingSubArrayPage(RiggingPdfPage page) {
        this.page = page;
        this.r = page.renderer();
    }

    /**
     * Lays the page onto the opened {@link RiggingPdfPage}.
     *
     * @param setup     the array setup (parameter band + group schedule)
     * @param poses     the cabinet poses (diagram input)
     * @param footprint footprint passed to the diagram
     * @param units     unit system the parameter band values render in
     */
    public void draw(SubArraySetup setup, List<RiggingPose> poses, double[] footprint, DistanceUnits units) {
        List<SubGroup> groups = setup.getSubGroups();

        // Each section returns the y below itself plus a gap, which the next section takes as its
        // top.
        double y = drawSummaryBand(setup, units);
        y = drawDiagramBlock(poses, footprint, y);
        drawGroupSchedule(groups, y);
    }

    // =========================================================================
    // Summary parameter band.
    // =========================================================================

    private double drawSummaryBand(SubArraySetup setup, DistanceUnits units) {
        double y = RiggingPdfStyle.BODY_Y;

        // This is null when the setup's pattern is not a SubArrayPattern; the gap, pattern and
        // orientation cells then show a dash.
        SubArrayPattern p = patternOf(setup);
        String gapTxt = p != null
                ? UnitsUtils.formatLength(p.getGap(), units, 2) + " " + UnitsUtils.lengthLabel(units)
                : "—";

        // The loop below reads blocks[i] for i < SUM_COLS, so adding or removing a block also
        // requires changing SUM_COLS.
        String[][] blocks = {
                { "SUB TYPE",   orDash(setup.getLibraryId()) },
                { "BEAM WIDTH", formatAngle(setup.getBeamWidth()) + "°" },
                { "BEAM DIR",   formatAngle(setup.getBeamDirection()) + "°" },
                { "PATTERN",    prettyPattern(p) },
                { "GAP",        gapTxt },
                { "ORIENT.",    prettyOrientation(p) },
        };

        double blockW = RiggingPdfStyle.CW / SUM_COLS;
        page.fillRect(RiggingPdfStyle.M, y, RiggingPdfStyle.CW, SUM_LBL_H, RiggingPdfStyle.SUBHDR_BG);
        page.fillRect(RiggingPdfStyle.M, y + SUM_LBL_H, RiggingPdfStyle.CW,
                SUM_H - SUM_LBL_H, RiggingPdfStyle.ALT_ROW_BG);

        // Label baselines sit 1.3 above the bottom of the label strip, and value baselines sit 2.0
        // above the bottom of the band.
        for (int i = 0; i < SUM_COLS; i++) {
            double bx = RiggingPdfStyle.M + i * blockW;
            double cx = bx + blockW / 2.0;
            page.font(6.0, true, RiggingPdfStyle.WHITE_TXT);
            page.textCentre(blocks[i][0], cx, y + SUM_LBL_H - 1.3);
            page.font(7.5, true, RiggingPdfStyle.BODY_TXT);
            page.textCentre(blocks[i][1], cx, y + SUM_H - 2.0);
            // Dashed dividers are drawn only to the left of columns 2 to 6, because the outline
            // stroked after the loop already covers the left edge.
            if (i > 0) {
                r.setStroke(RiggingPdfStyle.DIVIDER, 0.15);
                r.setDash();
                r.line(bx, y, bx, y + SUM_H);
            }
        }
        page.strokeRect(RiggingPdfStyle.M, y, RiggingPdfStyle.CW, SUM_H, RiggingPdfStyle.DIVIDER, 0.3);
        // Leaves a 6.0 gap above the diagram block.
        return y + SUM_H + 6.0;
    }

    // =========================================================================
    // Diagram block - SubArrayDiagram.draw (beam shaping).
    // =========================================================================

    private double drawDiagramBlock(List<RiggingPose> poses, double[] footprint, double y) {
        page.fillRect(RiggingPdfStyle.M, y, RiggingPdfStyle.CW, DIA_HDR_H, RiggingPdfStyle.SUBHDR_BG);
        page.font(6.5, true, RiggingPdfStyle.WHITE_TXT);
        page.text("SUB ARRAY \u2014 BEAM SHAPING", 17.0, y + DIA_HDR_H - 1.8);
        double bodyY = y + DIA_HDR_H;
        page.fillRect(RiggingPdfStyle.M, bodyY, RiggingPdfStyle.CW, DIA_BODY_H, Color.WHITE);
        page.strokeRect(RiggingPdfStyle.M, bodyY, RiggingPdfStyle.CW, DIA_BODY_H, RiggingPdfStyle.DIVIDER, 0.2);

        // The diagram is drawn in a fixed box: x 18, width 174, starting 4 below the body top, 62
        // tall.
        double dx = 18.0;
        double dy = bodyY + 4.0, dw = 174.0, dh = DIA_BODY_H - 8.0;

        // With no poses, placeholder text is drawn and no SubArrayDiagram is built.
        if (poses.isEmpty()) {
            page.font(6.5, false, RiggingPdfStyle.MUTED_TXT);
            page.text("No cabinets", dx, dy + 6.0);
        } else {
            SubArrayDiagram diagram = new SubArrayDiagram(poses, footprint, DIAGRAM_STYLE);
            diagram.draw(r, dx, dy, dw, dh);
        }
        return bodyY + DIA_BODY_H + 4.0;
    }

    // =========================================================================
    // Sub zone group schedule - left table + inline Notes to its right.
    // =========================================================================

    private void drawGroupSchedule(List<SubGroup> groups, double y) {
        // Column starts are running sums of the fractions. For example, the third column starts at
        // M + 0.30 × 110 = M + 33 and is 27.5 wide. Labels and values are centred at colX + colW /
        // 2.
        double[] colX = new double[GS_COL_W.length];
        double[] colW = new double[GS_COL_W.length];
        double acc = 0;
        for (int i = 0; i < GS_COL_W.length; i++) {
            colX[i] = RiggingPdfStyle.M + acc * GS_W;
            colW[i] = GS_COL_W[i] * GS_W;
            acc += GS_COL_W[i];
        }

        page.fillRect(RiggingPdfStyle.M, y, GS_W, GS_HDR_H, RiggingPdfStyle.SUBHDR_BG);
        page.font(6.5, true, RiggingPdfStyle.WHITE_TXT);
        for (int i = 0; i < GS_COL_LABEL.length; i++) {
            page.textCentre(GS_COL_LABEL[i], colX[i] + colW[i] / 2.0, y + GS_HDR_H - 2.0);
        }
        double gy = y + GS_HDR_H;
        // Odd indexes, which are the second, fourth and later rows, get the alternate background.
        for (int g = 0; g < groups.size(); g++) {
            SubGroup sg = groups.get(g);
            if (g % 2 == 1) {
                page.fillRect(RiggingPdfStyle.M, gy, GS_W, GS_ROW_H, RiggingPdfStyle.ALT_ROW_BG);
            }
            // The first cell is the 1-based row number and the last is the group's speaker count.
            String[] vals = {
                    String.valueOf(g + 1),
                    formatAngle(sg.getTurn()),
                    format2(sg.getGain()),
                    format2(sg.getDelay()),
                    String.valueOf(sg.getSpeakers().size()),
            };
            page.font(7.0, false, RiggingPdfStyle.BODY_TXT);
            for (int c = 0; c < vals.length; c++) {
                page.textCentre(vals[c], colX[c] + colW[c] / 2.0, gy + GS_ROW_H - 1.6);
            }
            gy += GS_ROW_H;
        }
        // With an empty group list the table is just the 7.0 header. For example, three groups
        // give 7 + 3 × 5.5 = 23.5.
        double tableH = GS_HDR_H + groups.size() * GS_ROW_H;
        page.strokeRect(RiggingPdfStyle.M, y, GS_W, tableH, RiggingPdfStyle.DIVIDER, 0.3);
        r.setStroke(RiggingPdfStyle.DIVIDER, 0.15);
        r.setDash();
        // Starts at column 1 because the outline stroke already draws the left edge.
        for (int c = 1; c < colX.length; c++) {
            r.line(colX[c], y, colX[c], y + tableH);
        }
        r.line(RiggingPdfStyle.M, y + GS_HDR_H, RiggingPdfStyle.M + GS_W, y + GS_HDR_H);

        // Notes - inline flowing text to the right of the group schedule table.
        double notesX = 128.0;
        double notesW = 68.0;
        // The notes box starts 4 above the table and is at least 34 tall. For example, with three
        // groups it is max(23.5, 30) + 4 = 34 tall. It spans x 128 to 196, to the right of the
        // table, which ends at M + 110.
        page.notesSection(notesX, y - 4.0, notesW, Math.max(tableH, 30.0) + 4.0, null);
    }

    // =========================================================================
    // Formatting helpers.
    // =========================================================================

    private static SubArrayPattern patternOf(SubArraySetup setup) {
        Pattern p = setup.getPattern();
        return p instanceof SubArrayPattern ? (SubArrayPattern) p : null;
    }

    private static String prettyPattern(SubArrayPattern p) {
        if (p == null) {
            return "—";
        }
        // An unrecognised pattern gives null and shows a dash; types not listed in the switch
        // print their enum constant name.
        PatternType t = PatternType.getPatternType(p);
        if (t == null) {
            return "—";
        }
        switch (t) {
        case BROADSIDE_STACKS:
            return "BROADSIDE";
        case BROADSIDE_ROWS:
            return "BROADSIDE ROWS";
        case CASTELLATED:
            return "CASTELLATED";
        default:
            return t.name();
        }
    }

    private static String prettyOrientation(SubArrayPattern p) {
        if (p == null || p.getOrientation() == null) {
            return "—";
        }
        // Any orientation other than LANDSCAPE prints "PORT.".
        return p.getOrientation() == SubOrientation.LANDSCAPE ? "LAND." : "PORT.";
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
     */
    private static String formatAngle(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static String format2(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Blank strings also show a dash, not only null.
     */
    private static String orDash(String v) {
        return (v == null || v.isBlank()) ? "—" : v;
    }
}
