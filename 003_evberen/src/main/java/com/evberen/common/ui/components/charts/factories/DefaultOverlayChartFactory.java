package com.evberen.common.ui.components.charts.factories;

import javafx.scene.chart.AreaChart;
import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;

/**
 * Create an {@code AreaChart} for overlaying a series on another chart.
 */
public class DefaultOverlayChartFactory implements OverlayChartFactory {
    
    @Override
    public XYChart<Number, Number> getOverlayAreaChart(
            ValueAxis<Number> xAxis,
            ValueAxis<Number> yAxis) {
        // A plain AreaChart with JavaFX's default fill, and no control-node decoration.
        return new AreaChart<>(xAxis, yAxis);
    }

}
