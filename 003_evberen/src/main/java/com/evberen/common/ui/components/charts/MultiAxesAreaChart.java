/*
 * Area-chart version of the multi-axis chart. createOverlayChart gets each overlay from the
 * injected OverlayChartFactory, styleChartImplementationSpecificDetails turns off point symbols,
 * and styleChartLine styles each series' line and fill. The series colour and editable flag pick
 * one of three paths: a coloured series gets an explicit stroke and a translucent fill, a
 * non-editable series without a colour gets the total-line style class, and an editable series
 * without a colour is left as it is.
 */
package com.evberen.common.ui.components.charts;

import com.evberen.common.core.config.types.charts.data.ChartDataExtraValue;
import com.evberen.common.core.config.types.charts.data.SeriesData;
import com.evberen.common.ui.components.charts.factories.OverlayChartFactory;
import com.evberen.common.ui.utils.ColorUtils;

import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiAxesAreaChart<T extends ChartDataExtraValue> extends MultiAxesXYChart<T> {

  private static final Logger LOGGER = LoggerFactory.getLogger(MultiAxesAreaChart.class);

  private OverlayChartFactory chartFactory;

  public MultiAxesAreaChart(Double defaultStrokewidth, OverlayChartFactory chartFactory) {
    super(defaultStrokewidth);
    this.chartFactory = chartFactory;
  }

  @Override
  protected XYChart<Number, Number> createOverlayChart(ValueAxis<Number> xAxis,
      ValueAxis<Number> yAxis) {
    return chartFactory.getOverlayAreaChart(xAxis, yAxis);
  }

  /** {@inheritDoc} */
  @Override
  protected void styleChartImplementationSpecificDetails(XYChart<Number, Number> xyChart) {
    ((AreaChart<Number, Number>) xyChart).setCreateSymbols(false);
  }

  /**
   * Hard-light blending is added only for a fill that can be seen; a fill with opacity 0 gets an
   * empty string, so the style carries no blend mode.
   */
  private static String hardLightUnlessInvisible(Color fillColor) {
    return fillColor.getOpacity() > 0.0 ? " -fx-blend-mode: hard-light;" : "";
  }

  /** {@inheritDoc} */
  @Override
  protected void styleChartLine(XYChart<Number, Number> xyChart, SeriesData<T> seriesData) {
    // this does not cover all the components of the series chart and its legend
    // line, i.e. does not
    // select the axis key and the legend representation (a small line)
    Node seriesLine = seriesData.getSeries().getNode().lookup(".chart-series-area-line");
    seriesLine.setMouseTransparent(true); // don't trigger tooltips
    // The fill is made mouse-transparent for the same reason as the line, so hovering over the
    // shaded area does not start tooltips either.
    Node seriesArea = seriesData.getSeries().getNode().lookup(".chart-series-area-fill");
    seriesArea.setMouseTransparent(true);

    LOGGER.trace(String.format("seriesLine=%s, seriesArea=%s", seriesLine, seriesArea));
    Color lineColor = seriesData.getColor();
    double strokewidth = seriesData.getStrokewidth();
    // Color.TRANSPARENT counts as no colour here and falls through to the else branch.
    if (lineColor != null && !lineColor.equals(Color.TRANSPARENT)) {
      String style = "-fx-stroke: " + ColorUtils.toRGBCode(lineColor) + "; -fx-stroke-width: "
          + strokewidth + ";";
      // Editable series keep half of the line opacity: an opaque line (1.0) fills at 0.5, with no
      // blend mode.
      Color fillColor = new Color(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue(),
          lineColor.getOpacity() / 2);
      String fillStyle = "-fx-fill: " + ColorUtils.toRGBCode(fillColor) + ";";
      // Non-editable series replace that fill. With opaque fill the opacity is one eighth of the
      // line's (1.0 gives 0.125) and hard-light is added; otherwise the fill's opacity is 0, so no
      // blend mode is added.
      if (!seriesData.isEditable()) {
        if (seriesData.isOpaqueFill()) {
          fillColor = new Color(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue(),
              lineColor.getOpacity() / 8);
        } else {
          fillColor = new Color(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue(), 0.0);
        }
        fillStyle =
            "-fx-fill: " + ColorUtils.toRGBCode(fillColor) + ";" + hardLightUnlessInvisible(
                fillColor);
      }

      seriesLine.setStyle(style);
      seriesArea.setStyle(fillStyle);

      LOGGER.trace(String.format("Style line with style %s and fill with style %s for %s", style,
          fillStyle, seriesData.getName()));
    } else if (!seriesData.isEditable()) {
      String styleClass = "total-line";
      seriesLine.getStyleClass().add(styleClass);
      LOGGER.trace(String.format("Style class %s added to line %s", styleClass, seriesData.getName()));

      if (!seriesData.isOpaqueFill()) {
        // TRANSPARENT has opacity 0, so the helper adds nothing here.
        seriesArea.setStyle(
            "-fx-fill: " + ColorUtils.toRGBCode(Color.TRANSPARENT) + ";" + hardLightUnlessInvisible(
                Color.TRANSPARENT));
      }
    }
  }

}
