package com.evberen.d3.ui.base.components.rigging;

import com.evberen.d3.core.services.rigging.RiggingPose;

import java.util.List;
import java.util.Locale;

import javafx.geometry.HPos;
import javafx.scene.paint.Color;

/**
 * A scale diagram of a sub array seen from the front, with the group gain, delay and
 * (optionally) horizontal steering values listed beneath each group of cabinets.
 *
 * <p>It draws entirely onto a {@link Renderer2D}; only the style decides how it looks.</p>
 *
 * <p>The cabinet centres are laid out proportionally and each cabinet is given its
 * footprint, or the smallest spacing between cabinets when no footprint is known.</p>
 *
 * <p>Cardioid subs are hatched. Gain, delay and turn are shown once per group, taken from
 * the first cabinet of that group.</p>
 */
public class SubArrayDiagram {

    /** The geometry and colour of the drawing. */
    public record Style(double topBand,        // band above the cabinets, holding the group numbers
                        double bottomBand,     // band below the cabinets, holding the figure rows
                        double gutter,         // left column where the row headings sit
                        double gainY,          // first figure row, measured from the top of the bottom band
                        double delayY,
                        double horizontalY,    // NaN when the drawing has no horizontals row
                        double fontGroup,
                        double fontRow,
                        Color  cabinet,
                        Color  text,
                        Color  muted,
                        double strokeCell,
                        double strokeHatch,
                        double hatchMinStep) {

        /** True when a {@code horizontalY} figure row should be drawn. */
        public boolean hasHorizontalRow() {
            // A NaN horizontalY is how a style switches the turn row off; any other value,
            // including zero, draws it.
            return !Double.isNaN(horizontalY);
        }
    }

    private final List<RiggingPose> poses;
    private final Style style;

    private final double cabW;
    private final double cabH;
    private final double minY;
    private final double maxZ;
    private final double spanY;
    private final double spanZ;

    // Where the cabinets fell on the page, for anything that needs to be measured off them.
    private double cabinetsLeft;
    private double cabinetsRight;

    /**
     * @param footprint lateral and vertical cabinet size in metres, or {@code null}/{@code 0}
     *                  to fall back on the nearest-neighbour spacing of the poses
     */
    public SubArrayDiagram(List<RiggingPose> poses, double[] footprint, Style style) {
        // An empty list would leave the min/max accumulators at their sentinels and the layout
        // meaningless, so it is refused here.
        if (poses.isEmpty()) {
            throw new IllegalArgumentException("A sub array diagram needs at least one cabinet");
        }
        this.poses = poses;
        this.style = style;

        double minYAcc = Double.MAX_VALUE, maxYAcc = -Double.MAX_VALUE;
        double minZAcc = Double.MAX_VALUE, maxZAcc = -Double.MAX_VALUE;
        for (RiggingPose p : poses) {
            minYAcc = Math.min(minYAcc, p.position().getY());
            maxYAcc = Math.max(maxYAcc, p.position().getY());
            minZAcc = Math.min(minZAcc, p.position().getZ());
            maxZAcc = Math.max(maxZAcc, p.position().getZ());
        }
        minY = minYAcc;
        maxZ = maxZAcc;

        double w = footprint != null ? footprint[0] : 0;
        double h = footprint != null ? footprint[1] : 0;
        // With no footprint, the cell width is the tightest lateral spacing, so neighbouring
        // cabinets touch but never overlap.
        cabW = w > 0 ? w : smallestGap(true);
        cabH = h > 0 ? h : smallestGap(false);

        // The span adds one cabinet size because positions are cabinet edges, not outer bounds;
        // the 0.001 floor keeps the scale divisions finite.
        spanY = Math.max(maxYAcc - minYAcc + cabW, 0.001);
        spanZ = Math.max(maxZAcc - minZAcc + cabH, 0.001);
    }

    /**
     * Height the drawing needs at the given width.
     */
    public double preferredHeight(double width) {
        double plotW = Math.max(width - style.gutter(), 1);
        // Height follows the same scale draw uses when width is the limit, e.g. a span of 4 m by 1
        // m at 400 px of plot gives 100 px of cabinets plus both bands.
        return style.topBand() + spanZ * (plotW / spanY) + style.bottomBand();
    }

    /** Draw the drawing into a {@code w} x {@code h} block with its top-left corner at {@code (x, y)}. */
    public void draw(Renderer2D r, double x, double y, double w, double h) {
        double plotX = x + style.gutter();
        double plotY = y + style.topBand();
        double plotW = w - style.gutter();
        double plotH = h - style.topBand() - style.bottomBand();
        // A block too small for the bands draws nothing, and the cabinet edges keep their values
        // from any earlier draw.
        if (plotW <= 0 || plotH <= 0) {
            return;
        }
        // One scale for both axes keeps the diagram to scale; the block is centred on whichever
        // axis has room left over.
        double scale = Math.min(plotW / spanY, plotH / spanZ);

        double cellW = cabW * scale;
        double cellH = cabH * scale;
        double originX = plotX + (plotW - spanY * scale) / 2.0;
        double originY = plotY + (plotH - spanZ * scale) / 2.0;

        // These edges are recorded before anything else is drawn so callers can measure off them
        // after draw returns.
        cabinetsLeft = originX;
        cabinetsRight = originX + spanY * scale;

        // --- Cabinets ---
        for (RiggingPose p : poses) {
            double cx = originX + (p.position().getY() - minY) * scale;
            // Page y grows downwards, so height is measured down from the highest cabinet.
            double cy = originY + (maxZ - p.position().getZ()) * scale;   // Higher cabinets are drawn nearer the top
            drawCell(r, cx, cy, cellW, cellH, p.cardioid());
        }

        // --- Group labels and figure rows ---
        int groups = groupCount();
        // When no pose has a group index of zero or above, the labels and figure rows are skipped
        // entirely.
        if (groups <= 0) {
            return;
        }
        double bandTop = y + h - style.bottomBand();
        double gainRowY = bandTop + style.gainY();
        double delayRowY = bandTop + style.delayY();
        double turnRowY = bandTop + style.horizontalY();

        r.setFont(style.fontRow(), true, false);
        r.setFill(style.muted());
        r.text("GAIN", x, gainRowY, HPos.LEFT);
        r.text("DELAY", x, delayRowY, HPos.LEFT);
        if (style.hasHorizontalRow()) {
            r.text("HORIZONTAL", x, turnRowY, HPos.LEFT);
        }

        // Average lateral position of each group's cabinets, to centre its figures on the group.
        double[] groupXSum = new double[groups];
        int[] groupXCount = new int[groups];
        for (RiggingPose p : poses) {
            // Poses without a group are left out of the averages even if their index is in range.
            if (p.hasGroup() && p.groupIndex() < groups) {
                groupXSum[p.groupIndex()] += p.position().getY();
                groupXCount[p.groupIndex()]++;
            }
        }

        for (int g = 0; g < groups; g++) {
            // A group number nothing uses is skipped, so it gets no figures and no label.
            if (groupXCount[g] == 0) {
                continue;
            }
            double groupY = groupXSum[g] / groupXCount[g];
            double cellX = originX + (groupY - minY) * scale;
            // The average is of cell left edges, so half a cell is added to centre on the
            // cabinets.
            double centreX = cellX + cellW / 2.0;

            // Only the first cabinet of a group supplies its figures; any other values in the
            // group go unshown.
            RiggingPose sample = sampleOfGroup(g);

            r.setFont(style.fontRow(), false, false);
            r.setFill(style.text());
            r.text(format2(sample.groupGain()), centreX, gainRowY, HPos.CENTER);
            r.text(format2(sample.groupDelay()), centreX, delayRowY, HPos.CENTER);
            if (style.hasHorizontalRow()) {
                r.text(formatAngle(sample.groupTurn()) + "°", centreX, turnRowY, HPos.CENTER);
            }

            r.setFont(style.fontGroup(), true, false);
            r.setFill(style.muted());
            r.text(String.valueOf(g + 1), centreX, y + style.topBand() - style.fontGroup() * 0.44, HPos.CENTER);
        }
    }

    private void drawCell(Renderer2D r, double x, double y, double w, double h, boolean cardioid) {
        r.setStroke(style.cabinet(), style.strokeCell());
        r.setDash();
        r.rect(x, y, w, h, false);
        if (!cardioid) {
            return;
        }
        r.setStroke(style.cabinet(), style.strokeHatch());
        r.setDash();
        // The hatch step is a sixth of the cell width but never below hatchMinStep, so small cells
        // are not filled solid.
        double period = Math.max(w / 6.0, style.hatchMinStep());
        // Diagonals are swept by d = x + y across the cell, each clipped to the rectangle, from
        // the top-left corner to the bottom-right.
        for (double d = 0; d < w + h; d += period) {
            double x1 = x + Math.max(0, d - h);
            double y1 = y + Math.min(d, h);
            double x2 = x + Math.min(d, w);
            double y2 = y + Math.max(0, d - w);
            r.line(x1, y1, x2, y2);
        }
    }

    /** Smallest positive gap between any two cabinets along the given axis. */
    private double smallestGap(boolean lateral) {
        double min = Double.MAX_VALUE;
        for (int i = 0; i < poses.size(); i++) {
            for (int j = i + 1; j < poses.size(); j++) {
                double a = lateral ? poses.get(i).position().getY() : poses.get(i).position().getZ();
                double b = lateral ? poses.get(j).position().getY() : poses.get(j).position().getZ();
                double d = Math.abs(a - b);
                // Gaps at or below 0.0001 count as the same row or column, so stacked cabinets do
                // not shrink the cell to nothing.
                if (d > 0.0001) {
                    min = Math.min(min, d);
                }
            }
        }
        // With a single cabinet or all sharing one coordinate, there is no gap and one metre is
        // used.
        return min == Double.MAX_VALUE ? 1.0 : min;
    }

    private int groupCount() {
        int n = 0;
        for (RiggingPose p : poses) {
            // The count is one more than the highest index, so gaps in numbering still leave
            // slots.
            n = Math.max(n, p.groupIndex() + 1);
        }
        return n;
    }

    private RiggingPose sampleOfGroup(int group) {
        for (RiggingPose p : poses) {
            if (p.groupIndex() == group) {
                return p;
            }
        }
        // Never reached for groups taken from groupCount, but it keeps the result non-null.
        return poses.get(0);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the user's locale.
     */
    private static String formatAngle(double deg) {
        return String.format(Locale.ROOT, "%.1f", deg);
    }

    private static String format2(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Left-hand edge of the cabinet cells, in screen x, as of the last draw. */
    public double cabinetsLeft() {
        return cabinetsLeft;
    }

    /** Right-hand edge of the cabinet cells, in screen x (see {@link #cabinetsLeft()}). */
    public double cabinetsRight() {
        return cabinetsRight;
    }

}
