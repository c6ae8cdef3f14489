package com.evberen.d3.ui.base.components.rigging;

/**
 * Layout metrics for the array elevation: every spacing, font size, geometry length and stroke width.
 * {@link #screen()} gives the on-screen metrics and {@link #print()} the printed ones; font sizes can be
 * scaled with {@link #withFontScale(double)}.
 */
public record ElevationLayout(
        double padLeft, double padRight, double padTop, double gapBelow, double floorZone,
        boolean fitHeight, boolean drawBorder, boolean drawTitle, boolean abbreviateLegend,
        double fontTitle, double fontSub, double fontDim, double fontLabel, double fontValue, double fontAngle,
        double fontLegend, double fontBox,
        double angleRefLen, double angleLineLen, double angleArcR,
        double badgeRadius, double strokeGeom, double strokeDim, double strokeAngle) {

    /** Metrics for the on-screen drawing. */
    public static ElevationLayout screen() {
        // Screen: width-fitted, no border, title shown, full legend.
        return new ElevationLayout(152, 180, 66, 16, 66, false, false, true, false,
                13, 13, 11.5, 10, 12, 13, 11, 9,
                62, 84, 26, 8, 0.85, 0.8, 1.6);
    }

    /**
     * Metrics for the printed sheets: the box is fitted to the region, a border is drawn, the title is
     * omitted and the legend is abbreviated.
     */
    public static ElevationLayout print() {
        return new ElevationLayout(
                13, 18, 5, 2, 14,                 // pads, gap below and floor zone
                true, true, false, true,           // fit box, print border, no title, abbrev legend
                4, 3, 3.5, 3, 3.8, 4,              // title, subtitle, dimension, label, value and angle fonts
                3.2, 4, 7,                         // legend and box-badge fonts; angle reference length
                10, 3.5, 1.6, 0.15, 0.15, 0.35);   // angle line length, arc radius, badge radius; strokes
    }

    /**
     * Copy with {@code padTop} and every font size scaled by {@code factor}; other spacings, geometry
     * and strokes are unchanged.
     */
    public ElevationLayout withFontScale(double factor) {
        // Returns this same instance at a factor of exactly 1.0; any other factor returns a new
        // record.
        if (factor == 1.0) return this;
        // padTop scales with the fonts, since the title and depth dimension sit in it.
        return new ElevationLayout(padLeft, padRight, padTop * factor, gapBelow, floorZone,
                fitHeight, drawBorder, drawTitle, abbreviateLegend,
                fontTitle * factor, fontSub * factor, fontDim * factor, fontLabel * factor,
                fontValue * factor, fontAngle * factor, fontLegend * factor, fontBox * factor,
                angleRefLen, angleLineLen, angleArcR, badgeRadius, strokeGeom, strokeDim, strokeAngle);
    }

    /** The legend row labels (depth / height / trim-or-top / bottom). */
    public String[] legendLabels(boolean stack) {
        if (abbreviateLegend) {
            return new String[]{"Dep", "Hgt", stack ? "Top" : "Trm", "Bot"};
        }
        return new String[]{"Depth", "Height", stack ? "Top" : "Trim", "Bottom"};
    }

    /** Vertical spacing between legend rows. */
    public double legendSpacing() {
        // Abbreviated legends pack their rows tighter, at 1.25 times the legend font instead of
        // 1.636 times.
        return abbreviateLegend ? fontLegend * 1.25 : fontLegend * 1.636;
    }
}
