package com.evberen.d3.ui.base.components.rigging;

import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.core.services.rigging.SectionData;
import com.evberen.d3.model.project.venue.slice.d4.LineSegment2D;

import java.util.List;
import java.util.Locale;

import javafx.geometry.HPos;
import javafx.scene.paint.Color;

/**
 * Draws one elevation of a single line array — frame and cabinet edges, pick points, box badges and
 * bounding box, with depth / height / trim-or-top / bottom dimensions, a title block, angle indicators
 * and a dimension legend — onto a {@link Renderer2D}.
 *
 * <p>A {@link SectionData} is the input; the renderer converts section coordinates to drawing units and
 * draws.</p>
 */
public class ArrayElevationRenderer implements RiggingDrawing {

    public static final double NATURAL_WIDTH = 720.0;
    private static final double ANGLE_EPSILON = 0.05;

    /**
     * Length units used by {@link com.evberen.common.utils.units.UnitsUtils} to format the dimension
     * labels; anything other than {@link DistanceUnits#IMPERIAL} gets an "m" suffix.
     */
    private final DistanceUnits units;

    private final SectionData data;
    private final RiggingColours.Palette palette;
    private final ElevationLayout layout;
    private final String arrayName;
    private final String subtitle;
    private final boolean stack;

    private double scale;
    private double originX;
    private double originY;
    private double drawWidth;
    private double drawHeight;
    private double floorLineY;
    private double boxBottom;

    /**
     * @param units      length units (for {@link com.evberen.common.utils.units.UnitsUtils}).
     * @param stack      when true the array is a floor stack: no rigging stub, and the top and bottom
     *                   heights are shown as bare callouts (no angle lines); when false it shows the
     *                   rigging stub and trim/bottom angle indicators.
     */
    public ArrayElevationRenderer(SectionData data, RiggingColours.Palette palette, DistanceUnits units,
                                  String arrayName, String subtitle, boolean stack) {
        this(data, palette, units, arrayName, subtitle, stack, ElevationLayout.screen());
    }

    /** @param layout spatial metrics to draw at (e.g. {@link ElevationLayout#print()}). */
    public ArrayElevationRenderer(SectionData data, RiggingColours.Palette palette, DistanceUnits units,
                                  String arrayName, String subtitle, boolean stack, ElevationLayout layout) {
        this.data = data;
        this.palette = palette;
        this.units = units;
        this.arrayName = arrayName;
        this.subtitle = subtitle;
        this.stack = stack;
        this.layout = layout;
    }

    @Override
    public double preferredHeight(double width) {
        // The 0.01 floor keeps a zero-width or zero-height section from dividing by zero or
        // collapsing the drawing.
        double spanX = Math.max(data.bounds().width(), 0.01);
        double spanZ = Math.max(data.bounds().height(), 0.01);
        // At least 1 px, so paddings wider than the region cannot make the scale zero or negative.
        double innerWidth = Math.max(width - layout.padLeft() - layout.padRight(), 1.0);
        // The same width-driven scale as render() without fitHeight, so this height holds the box,
        // gap and floor zone exactly.
        double boxHeight = spanZ * (innerWidth / spanX);
        return layout.padTop() + boxHeight + layout.gapBelow() + layout.floorZone();
    }

    @Override
    public void render(Renderer2D r) {
        render(r, 0, 0, r.width(), r.height());
    }

    /**
     * Paints the elevation into the region {@code (left, top, width, height)} on the surface without
     * distorting it: the drawing is scaled to the region's width, or, when the layout fits the height,
     * to whichever of width and height is tighter.
     */
    public void render(Renderer2D r, double left, double top, double width, double height) {
        double spanX = Math.max(data.bounds().width(), 0.01);
        double spanZ = Math.max(data.bounds().height(), 0.01);

        double innerWidth = Math.max(width - layout.padLeft() - layout.padRight(), 1.0);
        double innerHeight = Math.max(height - layout.padTop() - layout.gapBelow() - layout.floorZone(), 1.0);
        double ppmW = innerWidth / spanX;
        // Pixels per section metre. Screen layouts scale to the width alone, so the box can be
        // taller than the region; preferredHeight gives the height that fits it. Print layouts
        // take the tighter of width and height, e.g. 2 m by 6 m in a 200 by 300 px area gives
        // min(100, 50) = 50.
        scale = layout.fitHeight() ? Math.min(ppmW, innerHeight / spanZ) : ppmW;
        drawWidth = spanX * scale;
        drawHeight = spanZ * scale;
        // When scaled to fit the height, centre the horizontally letterboxed box within the region.
        double hPad = layout.fitHeight() ? (innerWidth - drawWidth) / 2.0 : 0;
        originX = left + layout.padLeft() + hPad;
        originY = top + layout.padTop();

        // Floor line sits below the gap under the box, with a smaller offset when fitting the
        // height; downward angle lines are clipped against it.
        floorLineY = originY + drawHeight + layout.gapBelow() + (layout.fitHeight() ? 4 : 18);
        // Bottom edge of the region; angle labels at or below it are not drawn.
        boxBottom = top + height;

        if (layout.drawBorder()) {
            r.setFill(Color.WHITE);
            r.rect(left, top, width, height, true);
            r.setStroke(palette.dimLine(), layout.strokeDim());
            r.setDash();
            r.rect(left, top, width, height, false);
        }

        // Screen positions of the hang and bottom points, computed once and shared by the stub,
        // anchors and indicators so they line up.
        double hangSx = toX(data.hangPoint().getX());
        double hangSy = toY(data.hangPoint().getZ());
        double bottomSx = toX(data.bottomPoint().getX());
        double bottomSy = toY(data.bottomPoint().getZ());

        // Draw order sets the layering: frame under pins, cabinets over both, badges over the
        // edges, then the dashed box and anchors on top.
        drawRiggingStub(r, hangSx, hangSy, top);
        drawEdges(r, data.frameEdges(), palette.frame());
        drawPinPoints(r);
        drawEdges(r, data.cabEdges(), palette.cabinet());
        drawHeightNote(r);
        drawBoxBadges(r);
        drawBoundingBox(r);
        drawAnchors(r, hangSx, hangSy, bottomSx, bottomSy);

        drawDepthDimension(r);
        drawHeightDimension(r, left);
        if (stack) {
            // A floor stack shows its top and bottom heights as bare callouts, with no angle lines.
            drawCallout(r, hangSx, hangSy, RiggingColours.DIM_TRIM, "TOP", formatLength(data.trimHeight()));
            drawCallout(r, bottomSx, bottomSy, RiggingColours.DIM_BOTTOM, "BOTTOM", formatLength(data.bottomHeight()));
        } else {
            drawAngleIndicator(r, hangSx, hangSy, data.frameAngle(),
                    RiggingColours.DIM_TRIM, "TRIM", formatLength(data.trimHeight()), true);
            drawAngleIndicator(r, bottomSx, bottomSy, data.bottomEdgeAngle(),
                    RiggingColours.DIM_BOTTOM, "BOTTOM", formatLength(data.bottomHeight()), false);
        }

        if (layout.drawTitle()) {
            drawTitle(r, left, top);
        }
        drawLegend(r, left, top);
    }

    private void drawRiggingStub(Renderer2D r, double hangSx, double hangSy, double top) {
        if (stack) return;  // no hang: the array simply rests on the stage floor
        r.setStroke(palette.rigging(), layout.strokeDim());
        r.setDash(4, 3);
        r.line(hangSx, top, hangSx, hangSy);
        r.setDash();
    }

    private void drawEdges(Renderer2D r, List<LineSegment2D> edges, Color colour) {
        r.setStroke(colour, layout.strokeGeom());
        r.setDash();
        for (LineSegment2D e : edges) {
            r.line(toX(e.getStart().getX()), toY(e.getStart().getZ()),
                    toX(e.getEnd().getX()), toY(e.getEnd().getZ()));
        }
    }

    private void drawPinPoints(Renderer2D r) {
        // Pick points reuse the bottom-anchor ring size, 31% of the badge radius.
        double z = layout.badgeRadius() * 0.31;
        for (SectionData.PinPoint2D p : data.pinPoints()) {
            if (!p.selected()) continue;
            double sx = toX(p.position().getX());
            double sy = toY(p.position().getZ());
            r.setFill(RiggingColours.PICK_POINT);
            r.circle(sx, sy, z, true);
            r.setStroke(RiggingColours.PICK_POINT, layout.strokeDim());
            r.circle(sx, sy, z, false);
        }
    }

    private void drawBoxBadges(Renderer2D r) {
        double z = layout.badgeRadius();
        r.setFont(layout.fontBox(), true, true);
        for (SectionData.BoxLabel b : data.boxLabels()) {
            double sx = toX(b.position().getX());
            double sy = toY(b.position().getZ());
            // Semi-transparent fill lets edges under the badge show through; alpha is set back to
            // 1 before the outline.
            r.setAlpha(0.65);
            r.setFill(palette.background());
            r.circle(sx, sy, z, true);
            r.setAlpha(1.0);
            r.setStroke(palette.cabinet(), layout.strokeGeom() * 0.7);
            r.circle(sx, sy, z, false);
            r.setFill(palette.subtitle());
            // Nudged down about a third of the font height so the baseline-drawn number looks
            // centred in the circle.
            r.text(String.valueOf(b.boxNumber()), sx, sy + r.fontHeight() * 0.36, HPos.CENTER);
        }
    }

    private void drawBoundingBox(Renderer2D r) {
        // Longer dashes on screen, a fine 1:1 dash when the layout fits the height.
        r.setStroke(palette.boundingBox(), layout.strokeGeom());
        r.setDash(layout.fitHeight() ? 1 : 6, layout.fitHeight() ? 1 : 3);
        r.rect(originX, originY, drawWidth, drawHeight, false);
        r.setDash();
    }

    private void drawAnchors(Renderer2D r, double hangSx, double hangSy, double bottomSx, double bottomSy) {
        // A filled dot at the hang point and a ring at the bottom mark the two reference points.
        r.setFill(palette.hangDot());
        r.circle(hangSx, hangSy, layout.badgeRadius() * 0.44, true);
        r.setStroke(palette.cabinet(), layout.strokeDim());
        r.circle(bottomSx, bottomSy, layout.badgeRadius() * 0.31, false);
    }

    /** Length of the small end-of-line tick drawn at each dimension end, in px. */
    private double dimensionTick() {
        return layout.fitHeight() ? 0.7 : 5;
    }

    /** Y of the top of the depth-dimension label. */
    private double depthDimensionLabelTop() {
        return depthDimensionY() - dimensionTick() * 0.4 - layout.fontDim();
    }

    /** Y (px) of the horizontal depth dimension line. */
    private double depthDimensionY() {
        return originY - layout.padTop() * 0.18 - layout.fontDim() * 0.3;
    }

    private void drawDepthDimension(Renderer2D r) {
        double y = depthDimensionY();
        double tick = dimensionTick();
        r.setStroke(RiggingColours.DIM_DEPTH, layout.strokeDim());
        r.setDash();
        r.line(originX, y, originX + drawWidth, y);
        r.line(originX, y - tick, originX, y + tick);
        r.line(originX + drawWidth, y - tick, originX + drawWidth, y + tick);

        // Centred over the line.
        r.setFont(layout.fontDim(), false, true);
        r.setFill(RiggingColours.DIM_DEPTH);
        r.text(formatLength(data.bounds().width()) + unitSuffix(),
                originX + drawWidth / 2.0, y - tick * 0.4, HPos.CENTER);
    }

    private void drawHeightDimension(Renderer2D r, double sectionLeft) {
        // Sits 14% of the left pad inside the pad, left of the box.
        double x = sectionLeft + layout.padLeft() - layout.padLeft() * 0.14;
        double y = originY + drawHeight / 2.0;
        // Same tick sizes as dimensionTick().
        double tick = layout.fitHeight() ? 0.7 : 5;
        r.setStroke(RiggingColours.DIM_HEIGHT, layout.strokeDim());
        r.setDash();
        r.line(x, originY, x, originY + drawHeight);
        r.line(x - tick, originY, x + tick, originY);
        r.line(x - tick, originY + drawHeight, x + tick, originY + drawHeight);

        r.setFont(layout.fontDim(), false, true);
        r.setFill(RiggingColours.DIM_HEIGHT);
        r.rotatedText(formatLength(data.bounds().height()) + unitSuffix(),
                x - layout.fontDim(), y, -90, HPos.CENTER);
    }

    private void drawHeightNote(Renderer2D r) {
        r.setFont(layout.fontDim(), false, true);
        r.setFill(palette.floorText());
        double boundingBottom = originY + drawHeight + layout.gapBelow() + layout.floorZone();
        String callouts = stack ? "Top and Bottom" : "Trim and Bottom";
        r.text(callouts + " heights are measured to the nearest surface below",
                originX + drawWidth / 2.0,
                boundingBottom - r.fontHeight() * 0.6,
                HPos.CENTER);
    }

    /** A label over its value, to the right of the point, marking TOP or BOTTOM in floor-stack mode. */
    private void drawCallout(Renderer2D r, double x, double y, Color colour, String label, String value) {
        double tickLen = layout.fontLabel();
        r.setAlpha(0.75);
        r.setFill(colour);
        r.setFont(layout.fontLabel(), true, true);
        r.text(label, x + tickLen, y - layout.fontLabel() * 0.5, HPos.LEFT);
        r.setAlpha(0.85);
        r.setFont(layout.fontValue(), false, true);
        r.text(value + unitSuffix(), x + tickLen, y + layout.fontValue(), HPos.LEFT);
        r.setAlpha(1.0);
    }

    /**
     * Trim (upward) and bottom (downward) indicator: a dashed reference line with the height label and
     * value at its end, and, for a non-zero angle, a solid angled line with arc and angle label. The
     * label and value sit above the reference line for trim, and straddle it for bottom.
     */
    private void drawAngleIndicator(Renderer2D r, double originX, double originY, double angleDeg,
                                    Color colour, String heightLabel, String heightValue, boolean labelsAbove) {
        double rulerLen = layout.angleRefLen();
        double refEndX = originX + rulerLen;
        r.setStroke(colour, layout.strokeDim() * 0.94);
        r.setDash(layout.fitHeight() ? 1 : 4, layout.fitHeight() ? 0.8 : 2.5);
        r.setAlpha(0.65);
        r.line(originX, originY, refEndX, originY);
        r.setDash();
        r.setAlpha(1.0);

        r.setFill(colour);
        double labelDx = layout.fontLabel() * 0.6;
        if (labelsAbove) {
            // Two lines (title over value), floating above the line.
            r.setAlpha(0.75);
            r.setFont(layout.fontLabel(), true, true);
            r.text(heightLabel, refEndX + labelDx, originY - layout.fontValue() * 1.5, HPos.LEFT);
            r.setAlpha(0.85);
            r.setFont(layout.fontValue(), false, true);
            r.text(heightValue + unitSuffix(), refEndX + labelDx, originY - layout.fontValue() * 0.4, HPos.LEFT);
        } else {
            // Title just above the reference line, value just below it.
            r.setAlpha(0.75);
            r.setFont(layout.fontLabel(), true, true);
            r.text(heightLabel, refEndX + labelDx, originY - layout.fontLabel() * 0.4, HPos.LEFT);
            r.setAlpha(0.85);
            r.setFont(layout.fontValue(), false, true);
            r.text(heightValue + unitSuffix(), refEndX + labelDx, originY + layout.fontValue() * 0.75, HPos.LEFT);
        }
        r.setAlpha(1.0);

        // Angles within 0.05° of level draw only the reference line, with no angled line, arc or
        // "+0.0°" label.
        if (Math.abs(angleDeg) <= ANGLE_EPSILON) {
            return;
        }
        double angleRad = Math.toRadians(angleDeg);
        double sinA = Math.abs(Math.sin(angleRad));
        // A downward line is shortened to stay above the floor line rather than dropped.
        double desiredLineLen = layout.angleLineLen();
        double lineLen = desiredLineLen;
        // Vertical room between the hang or bottom point and the floor line, less a margin of
        // three angle strokes.
        double safeVertical = floorLineY - layout.strokeAngle() * 3 - originY;
        // Only downward angles are clipped; the sin check avoids dividing by a near-zero value.
        if (angleDeg < 0 && sinA > 0.001 && desiredLineLen * sinA > safeVertical) {
            // Never shorter than the arc radius plus the margin, so the arc stays inside the line
            // even if that crosses the floor line.
            lineLen = Math.max(layout.angleArcR() + layout.strokeAngle() * 3, safeVertical / sinA);
        }
        double lineEndX = originX + lineLen * Math.cos(angleRad);
        // Screen y grows downward, so a positive (upward) angle subtracts.
        double lineEndY = originY - lineLen * Math.sin(angleRad);
        r.setStroke(colour, layout.strokeAngle());
        r.line(originX, originY, lineEndX, lineEndY);
        r.setStroke(colour, layout.strokeDim() * 1.1);
        r.setAlpha(0.8);
        // Sweeps from the horizontal reference to the angled line; the sign of angleDeg sets the
        // direction.
        r.arc(originX, originY, layout.angleArcR(), 0, angleDeg);
        r.setAlpha(1.0);

        // Angle value: just past the line end, nudged down for downward angles and up for upward ones.
        double labelOffset = layout.fontAngle() * 0.5;
        double mx = originX + (lineLen + labelOffset) * Math.cos(angleRad);
        double my = originY - (lineLen + labelOffset) * Math.sin(angleRad)
                + (angleDeg < 0 ? layout.fontAngle() * 0.7 : -layout.fontAngle() * 0.23);
        // The label is skipped when it would fall below the region's bottom edge.
        if (my < boxBottom - layout.strokeAngle() * 3) {
            r.setFont(layout.fontAngle(), true, true);
            r.setFill(colour);
            r.text(formatAngle(angleDeg), mx, my, HPos.LEFT);
        }
    }

    private void drawTitle(Renderer2D r, double sectionLeft, double itemTop) {
        double titleX = sectionLeft + layout.padLeft();
        // Sit just above the depth dimension, out of the way of the box.
        double subtitleY = depthDimensionLabelTop() - layout.fontDim() * 0.6;
        double titleY = subtitleY - layout.fontSub() * 1.15;
        r.setFill(palette.title());
        r.setFont(layout.fontTitle(), true, false);
        r.text(arrayName, titleX, titleY, HPos.LEFT);
        r.setFill(palette.subtitle());
        r.setFont(layout.fontSub(), false, true);
        r.text(subtitle, titleX, subtitleY, HPos.LEFT);
    }

    private void drawLegend(Renderer2D r, double sectionLeft, double itemTop) {
        String[] labels = layout.legendLabels(stack);
        // Must follow the order of legendLabels: depth, height, trim or top, bottom.
        Color[] colours = {
                RiggingColours.DIM_DEPTH, RiggingColours.DIM_HEIGHT,
                RiggingColours.DIM_TRIM, RiggingColours.DIM_BOTTOM
        };
        double dotX = sectionLeft + layout.fontLegend() * 0.7;
        double dotY0 = itemTop + layout.padTop() + layout.fontLegend();
        double rowGap = layout.legendSpacing();
        double radius = layout.fontLegend() * 0.41;
        double textX = dotX + radius * 3.3;

        if (!layout.abbreviateLegend()) {
            r.setAlpha(0.8);
            r.setFill(palette.background());
            // Fixed 112 px backing width, sized for the full labels; abbreviated legends draw no
            // backing.
            r.roundRect(dotX - radius, dotY0 - layout.fontLegend(), 112,
                    labels.length * rowGap + 4, 3, true);
            r.setAlpha(1.0);
        }

        r.setFont(layout.fontLegend(), false, true);
        for (int i = 0; i < labels.length; i++) {
            double dy = dotY0 + i * rowGap;
            r.setFill(colours[i]);
            r.circle(dotX + radius, dy, radius, true);
            r.setFill(palette.dimText());
            r.text(labels[i], textX, dy + layout.fontLegend() * 0.36, HPos.LEFT);
        }
    }

    private double toX(double sectionX) {
        // Section minX maps to the box's left edge.
        return originX + (sectionX - data.bounds().minX()) * scale;
    }

    private double toY(double worldZ) {
        // Section z is flipped: maxZ maps to the box top, since screen y grows downward.
        return originY + (data.bounds().maxZ() - worldZ) * scale;
    }

    private String unitSuffix() {
        // Imperial strings from UnitsUtils carry no suffix here; any other unit gets "m".
        return units == DistanceUnits.IMPERIAL ? "" : "m";
    }

    /** A metric length converted and formatted for display by the shared {@link com.evberen.common.utils.units.UnitsUtils} conversion (2 dp). */
    private String formatLength(double metres) {
        return UnitsUtils.formatLength(metres, units, 2);
    }

    private static String formatAngle(double deg) {
        // Locale.ROOT keeps the decimal point a dot; positive angles get an explicit "+", e.g.
        // 3.25 gives "+3.3°" and -2 gives "-2.0°".
        return String.format(Locale.ROOT, "%s%.1f°", deg > 0 ? "+" : "", deg);
    }
}
