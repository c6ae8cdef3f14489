/*
 * Builds MigPane layouts for dialog widgets, each with zero insets, a vertical gap of 11 between
 * rows, and a wrap after a fixed number of cells so that components fill rows from left to right.
 * Each method returns a new pane and keeps no state, so the panes it returns are never shared.
 */
package com.evberen.d3.ui.base.components.dialogs.utils;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.tbee.javafx.scene.layout.MigPane;

public final class WidgetLayoutFactory {

    public MigPane createSingleColumnLayout() {
        MigPane layout = new MigPane(
            new LC()
                .insets("0")
                .gridGapY(String.valueOf(11.0))
                .wrapAfter(1),
            new AC()
                .align("center", 0)
                .fill()
                .grow(),
            new AC());

        return layout;
    }

    public MigPane createPropertyWidgetLayout() {
        // Uses two columns per row: a label column sized 110 and a field column sized 129 that
        // fills its cell, with gap() moving the constraints on to the second column.
        MigPane layout = new MigPane(
            new LC()
                .insets("0")
                .gridGapY(String.valueOf(11.0))
                .wrapAfter(2),
            new AC()
                .align("center, left")
                .size("110")
                .gap()
                .align("center, right")
                .size("129")
                .fill(),
            new AC());

        return layout;
    }

    public MigPane createSymmetryPlanePropertyWidgetLayout() {
        // Uses the same two-column pattern as the property layout, but the first column is
        // narrower at 70 and the second column has no fixed size.
        MigPane layout = new MigPane(
            new LC()
                .insets("0")
                .gridGapY(String.valueOf(11.0))
                .wrapAfter(2),
            new AC()
                .align("center, left")
                .size("70")
                .gap()
                .align("center, right")
                .fill(),
            new AC());

        return layout;
    }

    public MigPane createTripleColumnLayout() {
        // Uses three columns sized 15, 65 and 133, and wraps after three cells so that each row
        // holds exactly one of each.
        MigPane layout = new MigPane(
            new LC()
                .insets("0")
                .gridGapY(String.valueOf(11.0))
                .wrapAfter(3),
            new AC()
                .align("left")
                .fill()
                .size("15")
                .gap()
                .align("right")
                .fill()
                .size("65")
                .gap()
                .align("right")
                .size("133"),
            new AC());

        return layout;
    }

}
