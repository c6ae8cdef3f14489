package com.evberen.d3.ui.base.components.rigging.pdf;

import com.evberen.d3.ui.base.components.rigging.Renderer2D;

import java.util.List;

import javafx.geometry.HPos;
import javafx.scene.paint.Color;

/**
 * Shared frame drawing helpers for the rigging-list PDF export — the page skeleton &mdash;
 * header band, array sub-header, and footer &mdash; plus tables and a notes panel, drawn
 * through a {@link Renderer2D}.
 *
 * <p>Coordinates are in millimetres with the origin at the top-left. Colours and geometry
 * come from {@link RiggingPdfStyle}; per-run text from {@link RiggingPdfMeta}.</p>
 */
public class RiggingPdfPage {

    /**
     * Heights in millimetres; the table border depends on them matching the rows drawn.
     */
    private static final double SUB_TH = 6.5;    // sub-section header height
    private static final double SUB_ROW_H = 6.0; // sub-section data row height

    private final Renderer2D r;

    public RiggingPdfPage(Renderer2D renderer) {
        this.r = renderer;
    }

    /** The underlying renderer, for drawing further content onto the same document. */
    public Renderer2D renderer() {
        return r;
    }

    // =========================================================================
    // Typed table rows
    // =========================================================================

    /**
     * A table row: label, value, and optional styling. The factories keep call sites
     * readable: {@code Row.of(...)}, {@code Row.bold(...)}, {@code Row.status(...)}.
     */
    public record Row(String label, String value, boolean bold, Color valueColour) {
        public static Row of(String label, String value) {
            return new Row(label, value, false, null);
        }

        public static Row bold(String label, String value) {
            return new Row(label, value, true, null);
        }

        public static Row status(String label, String value, Color colour) {
            return new Row(label, value, true, colour);
        }
    }

    // =========================================================================
    // Primitives
    // =========================================================================

    public void fillRect(double x, double y, double w, double h, Color colour) {
        r.setFill(colour);
        r.setDash();
        r.rect(x, y, w, h, true);
    }

    public void strokeRect(double x, double y, double w, double h, Color colour, double lineWidth) {
        r.setStroke(colour, lineWidth);
        r.setDash();
        r.rect(x, y, w, h, false);
    }

    public void hRule(double y) {
        hRule(y, RiggingPdfStyle.M, RiggingPdfStyle.M + RiggingPdfStyle.CW);
    }

    public void hRule(double y, double x1, double x2) {
        r.setStroke(RiggingPdfStyle.DIVIDER, 0.3);
        r.setDash();
        r.line(x1, y, x2, y);
    }

    public void font(double sizePt, boolean bold, Color colour) {
        r.setFont(sizePt, bold, false);
        r.setFill(colour);
    }

    /** Left-aligned text at ({@code x}, {@code y}) — {@code y} is the baseline. */
    public void text(String s, double x, double y) {
        r.text(s, x, y, HPos.LEFT);
    }

    /** Right-aligned text with its right edge at {@code x}. */
    public void textRight(String s, double x, double y) {
        r.text(s, x, y, HPos.RIGHT);
    }

    /** Centred text on the horizontal centre {@code x}. */
    public void textCentre(String s, double x, double y) {
        r.text(s, x, y, HPos.CENTER);
    }

    // =========================================================================
    // Page skeleton
    // =========================================================================

    /**
     * Header band (HDR_H) — Display-3 and Martin Audio logos (d3 on the left, MA on the
     * right), with PROJECT on the left and DATE on the right between them.
     */
    public void headerBand(RiggingPdfMeta meta, RiggingPdfLogos logos) {
        fillRect(0, 0, RiggingPdfStyle.PW, RiggingPdfStyle.HDR_H, RiggingPdfStyle.HDR_BG);

        // Logos are sized by fixed aspect ratios so nothing is stretched.
        double pad = 1.0;
        double logoH = RiggingPdfStyle.HDR_H - 2 * pad;
        double logoWD3 = logoH * 1.248;
        // Aspect ratios are fixed so each logo keeps its shape at whatever header height is set.
        double logoWMA = logoH * (500.0 / 162.0);   // landscape lockup
        // Right-align the Martin Audio logo to the content right edge, mirroring Display 3 on the left.
        double raRight = RiggingPdfStyle.M + RiggingPdfStyle.CW;
        double rx = raRight - logoWMA;
        if (logos != null) {
            logos.drawD3Logo(r, RiggingPdfStyle.M, pad, logoWD3, logoH);
            logos.drawEvbeRenLogo(r, rx, pad, logoWMA, logoH);
        }

        // PROJECT + DATE sit between the logos on a shared baseline.
        double logoR = RiggingPdfStyle.M + logoWD3 + 4.0;
        double rlX = rx - 4.0;
        double rowY = 8.8;

        font(5.0, false, RiggingPdfStyle.LABEL_TXT);
        double pw = r.textWidth("PROJECT");
        text("PROJECT", logoR, rowY);
        font(7.5, true, RiggingPdfStyle.WHITE_TXT);
        text(orDash(meta.projectName()), logoR + pw + 1.5, rowY);

        font(7.5, true, RiggingPdfStyle.WHITE_TXT);
        // The date is measured at its own bold size before the label so the pair can be
        // right-aligned as a unit.
        double dw = r.textWidth(orDash(meta.date()));
        font(5.0, false, RiggingPdfStyle.LABEL_TXT);
        double dlw = r.textWidth("DATE");
        double dx = rlX - dw - dlw - 1.5;
        text("DATE", dx, rowY);
        font(7.5, true, RiggingPdfStyle.WHITE_TXT);
        text(orDash(meta.date()), dx + dlw + 1.5, rowY);
    }

    /** Array sub-header (SUBHDR_H) — HANG name and ARRAY TYPE. */
    public void arraySubHeader(String hangName, String arrayType) {
        fillRect(0, RiggingPdfStyle.HDR_H, RiggingPdfStyle.PW, RiggingPdfStyle.SUBHDR_H, RiggingPdfStyle.SUBHDR_BG);
        double cy = 20.8;

        // HANG name and ARRAY TYPE as a label/value pair each, laid out from the left.
        String[][] groups = {
                {"HANG", orDash(hangName), String.valueOf(RiggingPdfStyle.M)},
                {"ARRAY TYPE", orDash(arrayType), String.valueOf(RiggingPdfStyle.M + 90.0)},
        };
        for (String[] g : groups) {
            double x = Double.parseDouble(g[2]);
            font(5.5, false, RiggingPdfStyle.MUTED_TXT);
            double labelW = r.textWidth(g[0]);
            text(g[0], x, cy);
            font(8.5, true, RiggingPdfStyle.WHITE_TXT);
            text(g[1], x + labelW + 2.0, cy);
        }
    }

    /** Footer — generated-by line. */
    public void footer(RiggingPdfMeta meta) {
        double fy = RiggingPdfStyle.PH - 14.0;
        font(7.0, false, RiggingPdfStyle.MUTED_TXT);
        textCentre("Generated by Display 3", RiggingPdfStyle.PW / 2.0, fy);
    }

    // =========================================================================
    // Tables and notes
    // =========================================================================

    /**
     * Label/value table with a small sub-header bar and alternating row shading; labels are
     * left-aligned, values right-aligned. Returns the y below the last row.
     */
    public double subTable(double x, double y, double w, String title, List<Row> rows) {
        double yStart = y;

        // Sub-header
        fillRect(x, y, w, SUB_TH, RiggingPdfStyle.SUBHDR_BG);
        font(6.5, true, RiggingPdfStyle.WHITE_TXT);
        text(title, x + 3.0, y + SUB_TH - 1.8);
        y += SUB_TH;

        // Data rows
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            // Every second row, counting from zero, is shaded.
            if (i % 2 == 1) {
                fillRect(x, y, w, SUB_ROW_H, RiggingPdfStyle.ALT_ROW_BG);
            }
            font(6.0, false, RiggingPdfStyle.LABEL_TXT);
            text(row.label(), x + 3.0, y + SUB_ROW_H - 1.5);
            font(7.0, row.bold(), row.valueColour() != null ? row.valueColour() : RiggingPdfStyle.BODY_TXT);
            textRight(row.value(), x + w - 3.0, y + SUB_ROW_H - 1.5);
            y += SUB_ROW_H;
        }

        // The border height is computed from the row count, so it matches the rows drawn only
        // while all rows are SUB_ROW_H high.
        strokeRect(x, yStart, w, SUB_TH + rows.size() * SUB_ROW_H, RiggingPdfStyle.DIVIDER, 0.3);
        return y;
    }

    /** Notes section: a bordered box with a label and faint ruled lines. */
    public void notesSection(double x, double y, double w, double h, String notes) {
        font(7.0, true, RiggingPdfStyle.BODY_TXT);
        text("NOTES", x, y + 4.0);
        strokeRect(x, y + 6.0, w, h - 8.0, RiggingPdfStyle.DIVIDER, 0.3);

        // Faint ruled lines.
        double ruleSpacing = 8.0;
        r.setStroke(RiggingPdfStyle.DIVIDER, 0.15);
        r.setDash();
        // The rules start one spacing below the box top and stop 2 mm above its bottom.
        for (double ry = y + 6.0 + ruleSpacing; ry < y + h - 2.0; ry += ruleSpacing) {
            r.line(x + 2.0, ry, x + w - 2.0, ry);
        }

        if (notes == null || notes.isBlank()) {
            return;
        }
        font(6.5, false, RiggingPdfStyle.BODY_TXT);
        // Each note line sits 1.5 mm above its rule; lines that would fall below the box are
        // dropped.
        double ty = y + 6.0 + ruleSpacing - 1.5;
        for (String line : notes.split("\\r?\\n")) {
            if (ty > y + h - 2.0) {
                break;
            }
            text(line, x + 3.0, ty);
            ty += ruleSpacing;
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private static String orDash(String s) {
        // Null and blank text both show the placeholder dash.
        return s != null && !s.isBlank() ? s : RiggingPdfStyle.MISSING;
    }

}
