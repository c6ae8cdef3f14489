package com.evberen.common.ui.components.charts.shading;

import javafx.scene.chart.AreaChart;

/**
 * Do nothing with the AreaChart fill shading.  The default shading will
 * be used.
 */
public class DefaultAreaChartShadingStrategy implements AreaChartShadingStrategy {
    
    /** Do nothing.
     */
    @Override
    public void adjustShadingParameters(AreaChart<Number, Number> areaChart) {
    }

}
