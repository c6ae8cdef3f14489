/*
 * Supplies overlay charts that place filter control nodes and redraw each fill so its edges rest
 * on the y-axis lower bound.
 */
package com.evberen.common.ui.components.charts.factories;

import com.evberen.common.ui.components.charts.filtereq.FilterEQAreaChart;
import com.evberen.common.ui.components.charts.shading.MiniChartAreaChartShadingStrategy;

import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;

public class MiniChartOverlayChartFactory implements OverlayChartFactory {
    
    @Override
    public XYChart<Number, Number> getOverlayAreaChart(
            ValueAxis<Number> xAxis,
            ValueAxis<Number> yAxis) {
        // Builds the same chart type as the filter overlay factory; only the shading strategy
        // differs.
        return new FilterEQAreaChart(xAxis, yAxis, new MiniChartAreaChartShadingStrategy());
    }

}
