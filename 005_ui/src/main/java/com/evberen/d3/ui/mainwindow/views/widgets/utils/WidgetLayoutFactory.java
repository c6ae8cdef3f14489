/*
 * Builds MigPane grid layouts for widget content. Every layout has zero insets, a vertical gap of
 * 11.0 between rows and wraps after a fixed number of components, so components fill the grid row
 * by row. The methods differ only in column count and column constraints.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.utils;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.tbee.javafx.scene.layout.MigPane;

public final class WidgetLayoutFactory {

    /**
     * One column, centred, filled and grown; wrapping after every component gives each its own
     * row.
     */
    public MigPane createSingleColumnLayout() {
        return new MigPane(
                new LC().insets("0")
                        .gridGapY(String.valueOf(11.0))
                        .wrapAfter(1),
                new AC().align("center", 0).fill().grow(),
                new AC());
    }

    /**
     * Two columns, so components pair into rows: a left-aligned column of size 110, a gap, then a
     * right-aligned column of size 129 that fills.
     */
    public MigPane createPropertyWidgetLayout() {
        return new MigPane(
                new LC().insets("0")
                        .gridGapY(String.valueOf(11.0))
                        .wrapAfter(2),
                new AC().align("center, left").size(String.valueOf(110)).gap().align("center, right").size(String.valueOf(129)).fill(),
                new AC());
    }

    /**
     * Same pairing as createPropertyWidgetLayout, but the first column is 70 and the second has no
     * fixed size and fills.
     */
    public MigPane createSymmetryPlanePropertyWidgetLayout() {
        return new MigPane(
                new LC().insets("0")
                        .gridGapY(String.valueOf(11.0))
                        .wrapAfter(2),
                new AC().align("center, left").size(String.valueOf(70)).gap().align("center, right").fill(),
                new AC());
    }

    /**
     * Three columns of sizes 15, 65 and 133; the first two fill, the last is right-aligned.
     */
    public MigPane createTripleColumnLayout() {
        return new MigPane(
                new LC().insets("0")
                        .gridGapY(String.valueOf(11.0))
                        .wrapAfter(3),
                new AC().align("left").fill().size(String.valueOf(15)).gap().align("right").fill().size(String.valueOf(65)).gap().align("right").size(String.valueOf(133)),
                new AC());
    }

}
