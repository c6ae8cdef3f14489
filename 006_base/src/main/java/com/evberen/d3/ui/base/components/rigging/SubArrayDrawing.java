/*
 * Builds a sub-array drawing by deriving a diagram style from the layout's label font and the
 * palette, then wrapping a SubArrayDiagram built once in the constructor. preferredHeight stacks
 * the top padding, an optional dimension band, the diagram's own height and the gap below. render
 * draws the title above the top padding, then the diagram below the dimension band, and only then
 * the span dimension. That order matters because the span line reads the cabinet edges that the
 * diagram records while it draws.
 */
package com.evberen.d3.ui.base.components.rigging;

import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.core.services.rigging.RiggingPose;

import java.util.List;

import javafx.geometry.HPos;

/**
 * A complete drawing for a sub array: name, subtitle, an optional overall span dimension,
 * and the scale diagram.
 *
 * <p>Everything is drawn through a {@link Renderer2D}. The title is drawn above the
 * top padding, the span dimension and the diagram below it.</p>
 */
public class SubArrayDrawing implements RiggingDrawing {

    /**
     * Half-length of each end tick on the span line; it also counts toward the dimension band's
     * height.
     */
    private static final double TICK = 5.0;

    private final String arrayName;
    private final String subtitle;
    private final double arraySpanMetres;     // NaN hides the dimension
    private final DistanceUnits units;
    private final RiggingColours.Palette palette;
    private final ElevationLayout layout;
    private final SubArrayDiagram.Style diagramStyle;
    private final SubArrayDiagram diagram;

    public SubArrayDrawing(String arrayName,
                           String subtitle,
                           List<RiggingPose> poses,
                           double[] cabinetFootprint,
                           double arraySpanMetres,
                           DistanceUnits units,
                           RiggingColours.Palette palette,
                           ElevationLayout layout) {
        this.arrayName = arrayName;
        this.subtitle = subtitle;
        this.arraySpanMetres = arraySpanMetres;
        this.units = units;
        this.palette = palette;
        this.layout = layout;
        this.diagramStyle = screenDiagramStyle(palette, layout);

        this.diagram = new SubArrayDiagram(poses, cabinetFootprint, diagramStyle);
    }

    /**
     * Every size is scaled from the label font. With base 10, the value font is 15 and the bottom
     * band is 12 + 45 + 5 = 62. The figure rows then sit at 27, 42 and 57 below the band top, the
     * top band is 22 and the gutter is 80.
     */
    private static SubArrayDiagram.Style screenDiagramStyle(RiggingColours.Palette palette, ElevationLayout layout) {
        double base = layout.fontLabel();
        double valueFont = base * 1.5;
        double bottomBand = base * 1.2 + valueFont * 3 + base * 0.5;
        double valueBase = base * 1.2 + valueFont;
        return new SubArrayDiagram.Style(
                base * 2.2,
                bottomBand,
                base * 8.0,
                valueBase,
                valueBase + valueFont,
                valueBase + 2.0 * valueFont,
                base,
                base,
                palette.cabinet(),
                palette.dimText(),
                palette.subtitle(),
                layout.strokeGeom(),
                layout.strokeGeom() * 0.7,
                3.0
        );
    }

    /**
     * The diagram's width: the total width less the padding on both sides and the
     * row headings' gutter.
     */
    private double diagramWidth(double totalWidth) {
        // With totalWidth 600, padLeft 20 and a gutter of 80, this gives 480; the floor of 1 keeps
        // very narrow widths positive.
        return Math.max(totalWidth - 2 * layout.padLeft() - diagramStyle.gutter(), 1);
    }

    private double dimensionBand() {
        if (Double.isNaN(arraySpanMetres)) {
            return 0;
        }
        // Font height plus 2 places the line at bandTop + fontDim + 2, as in drawSpanDimension,
        // and the tick and a 0.4-font margin follow below it. The band is 0 when the span is NaN,
        // so the diagram moves up.
        return layout.fontDim() + 2.0 + TICK + layout.fontDim() * 0.4;
    }

    @Override
    public double preferredHeight(double totalWidth) {
        return layout.padTop()
                + dimensionBand()
                + diagram.preferredHeight(diagramWidth(totalWidth))
                + layout.gapBelow();
    }

    @Override
    public void render(Renderer2D r) {
        double x = layout.padLeft();
        double bandTop = layout.padTop();
        double diagramWidth = diagramWidth(r.width());

        drawTitle(r, x, bandTop);

        double diagramTop = bandTop + dimensionBand();
        diagram.draw(r, x, diagramTop, diagramWidth, diagram.preferredHeight(diagramWidth));

        // This must come after diagram.draw, because cabinetsLeft and cabinetsRight are only set
        // during a draw and are 0 before the first one.
        if (!Double.isNaN(arraySpanMetres)) {
            drawSpanDimension(r, bandTop);
        }
    }

    private void drawTitle(Renderer2D r, double x, double bandTop) {
        // Title and subtitle sit above bandTop, the subtitle nearest to it.
        double subBaseline = bandTop - layout.fontSub() * 0.8;
        // With fontSub 10, the subtitle baseline is at bandTop - 8 and the title at bandTop -
        // 19.5, so padTop has to leave room for both lines.
        double titleBaseline = subBaseline - layout.fontSub() * 1.15;

        r.setFill(palette.title());
        r.setFont(layout.fontTitle(), true, false);
        r.text(arrayName, x, titleBaseline, HPos.LEFT);

        r.setFill(palette.subtitle());
        r.setFont(layout.fontSub(), false, true);
        r.text(subtitle, x, subBaseline, HPos.LEFT);
    }

    private void drawSpanDimension(Renderer2D r, double bandTop) {
        double left = diagram.cabinetsLeft();
        double right = diagram.cabinetsRight();
        double y = bandTop + layout.fontDim() + 2.0;

        r.setStroke(RiggingColours.DIM_DEPTH, layout.strokeDim());
        r.setDash();
        r.line(left, y, right, y);
        r.line(left, y - TICK, left, y + TICK);
        r.line(right, y - TICK, right, y + TICK);

        r.setFont(layout.fontDim(), false, true);
        r.setFill(RiggingColours.DIM_DEPTH);
        // The span is formatted to two decimals and centred between the cabinet edges, 2 units
        // above the line.
        r.text(UnitsUtils.formatLength(arraySpanMetres, units, 2) + unitSuffix(),
                (left + right) / 2.0, y - 2.0, HPos.CENTER);
    }

    private String unitSuffix() {
        // Metric values get an "m" appended; imperial values get nothing added here.
        return units == DistanceUnits.IMPERIAL ? "" : "m";
    }

}
