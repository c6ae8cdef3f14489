package com.evberen.common.ui.components.charts.shading;

import javafx.scene.chart.AreaChart;

/**
 * Adjusts the fill shading of an AreaChart
 */
public interface AreaChartShadingStrategy {
    
    /**
     * Adjust the fill shading of the AreaChart, either by looking up
     * CSS styles, adjusting the fill paths directly or another method.
     *
     * @param areaChart The AreaChart whose shading is to be adjusted.
     */
    void adjustShadingParameters(AreaChart<Number, Number> areaChart);
    
}
