package com.evberen.common.ui.components.charts.factories;

import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;

/**
 * Create a chart, using a given x- and y-axis, to be used for adding data
 * series on top of another chart.
 */
public interface OverlayChartFactory {
    
    /**
     * Create a chart, using a given x- and y-axis, to be used for adding data
     * series on top of another chart using the axes from that chart.
     *
     * @param xAxis The x-axis to use in the overlay chart.  In order to overlay
     * the data series onto another chart, the axis must be the same as the
     * x-axis of that chart.
     * @param yAxis The y-axis to use in the overlay chart.  The rules of
     * laying out the data series are the same as in the x-axis.
     *
     * @return A new chart to be used for overlay another set of data series.
     */
    XYChart<Number, Number> getOverlayAreaChart(
            ValueAxis<Number> xAxis,
            ValueAxis<Number> yAxis);
    
}
