/*
 * Small static helpers: condition checks that throw IllegalStateException even without the -ea
 * flag, and a builder for an empty Region styled by CSS classes.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout;

import javafx.scene.layout.Region;

public class Utils {

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }

    public static Region createSVG(String className) {
        // Uses svg-text as the second style class.
        return createSVG(className, "svg-text");
    }

    /**
     * The Region draws nothing itself; its look depends only on CSS rules that match the two style
     * classes.
     */
    public static Region createSVG(String className, String backGroupClassName) {
        Region svgShape = new Region();
        svgShape.getStyleClass().add(className);
        svgShape.getStyleClass().add(backGroupClassName);
        return svgShape;
    }
}
