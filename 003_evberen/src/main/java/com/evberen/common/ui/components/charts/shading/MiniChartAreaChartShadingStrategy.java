package com.evberen.common.ui.components.charts.shading;

import javafx.scene.chart.AreaChart;
import javafx.scene.chart.Axis;
import javafx.scene.chart.ValueAxis;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adjust the fill shading of an AreaChart used to overlay onto a mini chart.
 * Specifically, reset the paths to start and end at the lower bound of the
 * y-axis, rather than at the y-value 0.  This affects the edge of the filled
 * area on the default CSS style (and possibly other CSS style).
 *
 * <p>The lower bound is retrieved from the y-axis.  The region below the lowest
 * data point should be filled to the lower bound.</p>
 *
 * @see javafx.scene.shape.Path
 */
public class MiniChartAreaChartShadingStrategy implements AreaChartShadingStrategy {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(MiniChartAreaChartShadingStrategy.class);

    @Override
    public void adjustShadingParameters(AreaChart<Number, Number> areaChart) {
        // Without a ValueAxis the fill falls back to the position of y = 0.
        double lowerBound = 0;
        Axis<Number> yAxis = areaChart.getYAxis();
        if (yAxis instanceof ValueAxis) {
            lowerBound = ((ValueAxis<Number>)yAxis).getLowerBound();
        } else {
            LOGGER.error("No lower bound queried for y-axis {} on AreaChart {}", yAxis, this);
        }
        // Converted to pixels, because the path elements are in display coordinates.
        double minY = yAxis.getDisplayPosition(lowerBound);
        // Only the fill paths are changed; the series stroke lines keep their points.
        areaChart.lookupAll(".chart-series-area-fill").forEach((node) -> {
            Path path = (Path)node;
            LineTo lastLineTo = null;
            // AreaChart fill paths begin with a MoveTo at the baseline and end with a LineTo back
            // to it before ClosePath. Moving both to minY pulls the fill edges down to the axis
            // lower bound. For example, with a lower bound of -20 dB the fill reaches -20 instead
            // of stopping at 0.
            for (PathElement element : path.getElements()) {
                if (element instanceof MoveTo) {
                    ((MoveTo)element).setY(minY);
                } else if (element instanceof LineTo) {
                    lastLineTo = (LineTo)element;
                } else if (element instanceof ClosePath && lastLineTo != null) {
                    // Only the LineTo directly before ClosePath is moved, so the data points in
                    // between stay where they are.
                    lastLineTo.setY(minY);
                }
            }
        });
    }
    
}
