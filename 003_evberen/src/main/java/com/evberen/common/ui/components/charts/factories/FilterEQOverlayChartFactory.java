package com.evberen.common.ui.components.charts.factories;

import com.evberen.common.ui.components.charts.filtereq.FilterEQAreaChart;
import com.evberen.common.ui.components.charts.shading.DefaultAreaChartShadingStrategy;

import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;

/**
 * Create a {@code FilterEQAreaChart} overlay chart with the default shading.
 *
 * @see OverlayChartFactory
 * @see FilterEQAreaChart
 */
public class FilterEQOverlayChartFactory implements OverlayChartFactory {
    
    @Override
    public XYChart<Number, Number> getOverlayAreaChart(
            ValueAxis<Number> xAxis,
            ValueAxis<Number> yAxis) {
        // The default shading strategy leaves the fill as AreaChart draws it, so this differs from
        // the mini-chart factory only in shading.
        return new FilterEQAreaChart(xAxis, yAxis, new DefaultAreaChartShadingStrategy());
    }

}
