/*
 * Line-chart version of the multi-axis chart. createOverlayChart builds a plain LineChart on the
 * given axes, point symbols are switched off, and each series node gets an inline style built from
 * its colour and stroke width.
 */
package com.evberen.common.ui.components.charts;

import com.evberen.common.core.config.types.charts.data.ChartDataExtraValue;
import com.evberen.common.core.config.types.charts.data.SeriesData;
import com.evberen.common.ui.utils.ColorUtils;

import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiAxesLineChart<T extends ChartDataExtraValue> extends MultiAxesXYChart<T> {

  private static final Logger LOGGER = LoggerFactory.getLogger(MultiAxesLineChart.class);

  public MultiAxesLineChart(Double defaultStrokewidth) {
    super(defaultStrokewidth);
  }

  @Override
  protected XYChart<Number, Number> createOverlayChart(ValueAxis<Number> xAxis,
      ValueAxis<Number> yAxis) {
    return new LineChart<Number, Number>(xAxis, yAxis);
  }

  /** {@inheritDoc} */
  @Override
  protected void styleChartImplementationSpecificDetails(XYChart<Number, Number> xyChart) {
    ((LineChart<Number, Number>) xyChart).setCreateSymbols(false);
  }

  /** {@inheritDoc} */
  @Override
  protected void styleChartLine(XYChart<Number, Number> xyChart, SeriesData<T> seriesData) {
    // The whole series node is styled, unlike the area chart, which looks up its line child.
    Node seriesLine = seriesData.getSeries().getNode();
    Color lineColor = seriesData.getColor();
    double strokewidth = seriesData.getStrokewidth();
    String style = "";
    // Without a colour only the width is set, so the stroke colour comes from the stylesheet.
    if (lineColor != null) {
      style = "-fx-stroke: " + ColorUtils.toRGBCode(lineColor) + "; -fx-stroke-width: " + strokewidth
          + ";";
    } else {
      style = "-fx-stroke-width: " + strokewidth + ";";
    }
    // An exception while setting the style is logged and not rethrown, so this method still
    // returns normally.
    try {
      seriesLine.setStyle(style);
    } catch (Exception e) {
      LOGGER.error("Exception thrown on styling node {} for series {}", seriesLine,
          seriesData.getName(), e);
    }
    LOGGER.trace(String.format("Style line with style %s for %s", style, seriesData));
  }


}
