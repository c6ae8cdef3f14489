/*
 * Stacks one JavaFX XY chart per AxisKey inside a StackPane, so series with different Y scales
 * share one plot area and one visible X axis. Subclasses supply the concrete chart, its styling
 * and the line styling. addOverlayChart puts a chart into overlayCharts, and that map's listener
 * rebuilds the children, wrapping each chart in a sized HBox. The sorted set chartSeriesData is
 * shared by addSeries/removeSeries, the legend and the hover popup, and stored RangeOptions per
 * axis are reapplied whenever a series is added. Legend check boxes hide and show series while
 * keeping one selected, and a hover handler draws crosshair lines and a popup of nearby data
 * values.
 */
package com.evberen.common.ui.components.charts;

import com.evberen.common.core.config.types.charts.AxisKey;
import com.evberen.common.core.config.types.charts.RangeOptions;
import com.evberen.common.core.config.types.charts.data.ChartDataExtraValue;
import com.evberen.common.core.config.types.charts.data.SeriesData;
import com.evberen.common.ui.utils.ColorUtils;
import com.evberen.common.utils.math.datasets.NumberDataSet;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MultiAxesXYChart<T extends ChartDataExtraValue> extends StackPane {

    private static final Logger LOGGER = LoggerFactory.getLogger(MultiAxesXYChart.class);

    /**
     * NumberFormat instances are not thread-safe, so each thread gets its own formatter, built
     * with the default locale the first time that thread asks for it.
     */
    private static final ThreadLocal<NumberFormat> decimalFormatter = new ThreadLocal<>() {
        @Override
        protected NumberFormat initialValue() {
            return NumberFormat.getNumberInstance(Locale.getDefault());
        }
    };

    /**
     * Every put or removal fires the invalidation listener registered in the constructor, which
     * rebuilds all children. Iteration follows hash order, not insertion order, and that order
     * decides which chart counts as "first" in styleOverlayChart and how the charts stack.
     */
    private final ObservableMap<AxisKey, XYChart<Number, Number>> overlayCharts = FXCollections.observableHashMap();

    /**
     * A TreeSet needs Comparable elements and treats two entries that compare equal as one, so a
     * second SeriesData comparing equal to an existing one is not added.
     */
    private final Set<SeriesData<T>> chartSeriesData = new TreeSet<>();
    /**
     * Pixels reserved for a Y axis: the chart's preferred width is the HBox width minus this, and
     * right-side charts are shifted by the same 60.
     */
    private final double yAxisWidth = 60d;
    /**
     * Hosts the hover popup and the crosshair lines, positioned through AnchorPane anchors in the
     * mouse-moved handler.
     */
    private final AnchorPane detailsWindow;
    private HBox legend;
    /**
     * Last RangeOptions given per axis; a later setRangeOptions for the same key replaces it, and
     * addSeries reapplies it so a fixed range is kept when series are added.
     */
    private Map<AxisKey, RangeOptions> axisRangeOptions = new HashMap<AxisKey, RangeOptions>();

    protected abstract void styleChartLine(XYChart<Number, Number> chart, SeriesData<T> seriesData);

    /**
     * Settings common to every overlay chart come first, then the subclass hook, which can
     * override them.
     */
    private void styleChart(XYChart<Number, Number> chart) {
        chart.setVerticalZeroLineVisible(false);
        chart.setLegendVisible(false);

        styleChartImplementationSpecificDetails(chart);
    }

    protected abstract void styleChartImplementationSpecificDetails(XYChart<Number, Number> chart);

    /**
     * The lookups expect the chart's skin nodes to exist already; if no node matches, lookup
     * returns null and the chained call throws.
     */
    private void styleOverlayChart(XYChart<Number, Number> chart) {
        // Make chart background transparent
        Node contentBackground = chart.lookup(".chart-content").lookup(".chart-plot-background");
        contentBackground.setStyle("-fx-background-color: transparent;");

        // chartNo is the chart's position in map iteration. Only position 0 draws grid lines, the
        // zero line and the X axis, so stacked charts do not repeat them. For example, with keys
        // iterating A, B, C, chart B has chartNo 1 and gets everything hidden.
        int chartNo = 0;
        for (AxisKey axisKey : overlayCharts.keySet()) {
            XYChart<Number, Number> currentChart = overlayCharts.get(axisKey);

            if (currentChart.equals(chart)) {
                if (chartNo == 0) {
                    // First chart: enable horizontal line at 0, grid lines and X axis
                    chart.setHorizontalZeroLineVisible(true);
                    chart.setVerticalGridLinesVisible(true);
                    chart.setHorizontalGridLinesVisible(true);
                    chart.getXAxis().setVisible(true);
                    chart.getXAxis().setOpacity(1);
                } else {
                    chart.setHorizontalZeroLineVisible(false);
                    chart.setVerticalGridLinesVisible(false);
                    chart.setHorizontalGridLinesVisible(false);
                    // Both visibility and opacity are cleared so the hidden X axis shows nothing
                    // through the transparent charts above it.
                    chart.getXAxis().setVisible(false);
                    chart.getXAxis().setOpacity(0);
                }
            }

            chartNo++;
        }

        styleChart(chart);
    }

    /**
     * The HBox follows this pane's size, and the chart takes the HBox width minus yAxisWidth. For
     * example, an 800 px wide pane gives a 740 px wide chart.
     */
    private void resizeChart(XYChart<Number, Number> chart, HBox hBox) {
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.prefHeightProperty().bind(heightProperty());
        hBox.prefWidthProperty().bind(widthProperty());
        chart.prefWidthProperty().bind(hBox.widthProperty().subtract(yAxisWidth));
        chart.prefHeightProperty().bind(hBox.heightProperty());
    }

    private Node resizeOverlayChart(XYChart<Number, Number> chart) {
        HBox hBox = new HBox(chart);
        resizeChart(chart, hBox);

        return hBox;
    }

    /**
     * Called on every overlayCharts change and every legend toggle. It clears all children and
     * re-adds each chart in a fresh HBox, restyling it so the first-chart rules match the current
     * map order.
     */
    private void rebuildChart() {
        LOGGER.trace("Rebuilding chart...");

        getChildren().clear();

        for (AxisKey axisKey : overlayCharts.keySet()) {
            XYChart<Number, Number> chart = overlayCharts.get(axisKey);
            styleOverlayChart(chart);

            getChildren().add(resizeOverlayChart(chart));
        }
    }

    /**
     * Builds a popup and two crosshair lines for the given chart and installs enter/exit/move
     * handlers on its plot background. detailsWindow gets zero preferred size and ignores the
     * mouse, so it never takes events meant for the plot.
     */
    private void bindMouseEvents(XYChart<Number, Number> chart, Double strokeWidth) {
        MultiAxesXYChart<T>.DetailsPopup detailsPopup = new DetailsPopup(chart);

        detailsWindow.setPrefHeight(0);
        detailsWindow.setPrefWidth(0);
        detailsWindow.setMouseTransparent(true);
        setOnMouseMoved(null);
        setMouseTransparent(false);

        Axis<Number> xAxis = chart.getXAxis();
        Axis<Number> yAxis = chart.getYAxis();

        Line xLine = new Line();
        Line yLine = new Line();

        yLine.setFill(Color.GRAY);
        xLine.setFill(Color.GRAY);
        // The lines are drawn at half the given stroke width, for example 2.0 gives 1.0; a null
        // strokeWidth throws when unboxed.
        yLine.setStrokeWidth(strokeWidth / 2);
        xLine.setStrokeWidth(strokeWidth / 2);

        xLine.setVisible(false);
        yLine.setVisible(false);

        // Make sure all the chart remains transparent to mouse events, so that all
        // events are forwarded
        // to its background.
        // The only exception is made for axes
        Node chartBackground = chart.lookup(".chart-plot-background");
        for (Node n : chartBackground.getParent().getChildrenUnmodifiable()) {
            if (n != chartBackground && n != xAxis && n != yAxis) {
                n.setMouseTransparent(true);
                System.out.println(
                        String.format(" - bindMouseEvents: %s setMouseTransparent to %s ", n, n.isMouseTransparent()));
            } else {
                System.out.println(String.format(" - bindMouseEvents: %s setMouseTransparent NOT set ", n));
            }
        }
        chartBackground.setCursor(Cursor.CROSSHAIR);
        // Calls the move handler first so lines and popup are placed before they appear. That
        // handler is installed below, before any event can arrive. The nodes are added here and
        // removed on exit, so each entry adds them once.
        chartBackground.setOnMouseEntered((MouseEvent event) -> {
            chartBackground.getOnMouseMoved().handle(event);
            xLine.setVisible(true);
            yLine.setVisible(true);

            detailsWindow.getChildren().addAll(detailsPopup, xLine, yLine);
        });
        chartBackground.setOnMouseExited((MouseEvent event) -> {
            detailsPopup.setVisible(false);
            xLine.setVisible(false);
            yLine.setVisible(false);

            detailsWindow.getChildren().removeAll(detailsPopup, xLine, yLine);
        });
        chartBackground.setOnMouseMoved((MouseEvent event) -> {
            // Event coordinates are local to the plot background; adding its layout offsets
            // converts them into its parent's space.
            double x = event.getX() + chartBackground.getLayoutX();
            double y = event.getY() + chartBackground.getLayoutY();

            // The horizontal line spans the window width with a 10 px margin and sits 5 px below
            // the pointer; the vertical line mirrors this 5 px to the right.
            xLine.setStartX(10);
            xLine.setEndX(detailsWindow.getWidth() - 10);
            xLine.setStartY(y + 5);
            xLine.setEndY(y + 5);

            yLine.setStartX(x + 5);
            yLine.setEndX(x + 5);
            yLine.setStartY(10);
            yLine.setEndY(detailsWindow.getHeight() - 10);

            // applyCss and layout force the popup to be measured after its rows are rebuilt, so
            // getWidth and getHeight below are current.
            if (detailsPopup.showChartDescription(event)) {
                applyCss();
                layout();

                int detailsPopupOffset = 10;

                LOGGER.trace(String.format("Laying out detailsPopup: x=%s, detailsPopup.getWidth()=%s, xLine.getEndX()=%s", x, detailsPopup.getWidth(), xLine.getEndX()));
                // The popup goes right of the pointer if it ends before the line's end, otherwise
                // left. For example, x=500, width 150, endX 600: 650 is not below 600, so the left
                // anchor is 500-10-150=340.
                if (x + detailsPopup.getWidth() < xLine.getEndX()) {
                    AnchorPane.setLeftAnchor(detailsPopup, x + detailsPopupOffset);
                } else {
                    AnchorPane.setLeftAnchor(detailsPopup, x - detailsPopupOffset - detailsPopup.getWidth());
                }

                LOGGER.trace(String.format("Laying out detailsPopup: y=%s, detailsPopup.getHeight()=%s, yLine.getEndY()=%s", y, detailsPopup.getHeight(), yLine.getEndY()));
                // Same rule vertically: below the pointer if it fits above yLine's end, otherwise
                // above it.
                if (y + detailsPopup.getHeight() < yLine.getEndY()) {
                    AnchorPane.setTopAnchor(detailsPopup, y + detailsPopupOffset);
                } else {
                    AnchorPane.setTopAnchor(detailsPopup, y - detailsPopupOffset - detailsPopup.getHeight());
                }

                detailsPopup.setVisible(true);
            } else {
                detailsPopup.setVisible(false);
            }
        });
    }

    /**
     * Mirrors the five-element Object array that ConfigurableRangingNumberAxis hands out for its
     * range: lower bound, upper bound, tick unit, scale and formatter, in that order.
     */
    public class Range {

        private double lowerBound;
        private double upperBound;
        private double tickUnit;
        private double scale;
        private String formatter;

        /**
         * Elements must be a Double at indexes 0 to 3 and a String at 4; other types throw
         * ClassCastException, and a shorter array throws ArrayIndexOutOfBoundsException.
         */
        public Range(Object[] array) {
            lowerBound = (double) array[0];
            upperBound = (double) array[1];
            tickUnit = (double) array[2];
            scale = (double) array[3];
            formatter = (String) array[4];
        }

        /**
         * Writes the fields back in the constructor's order, so the result can be passed back to
         * the axis's setRange.
         */
        public Object[] toArray() {
            Object[] array = new Object[5];
            array[0] = lowerBound;
            array[1] = upperBound;
            array[2] = tickUnit;
            array[3] = scale;
            array[4] = formatter;

            return array;
        }

        public double getLowerBound() {
            return lowerBound;
        }

        public void setLowerBound(double lowerBound) {
            this.lowerBound = lowerBound;
        }

        public double getUpperBound() {
            return upperBound;
        }

        public void setUpperBound(double upperBound) {
            this.upperBound = upperBound;
        }

        public double getTickUnit() {
            return tickUnit;
        }

        public void setTickUnit(double tickUnit) {
            this.tickUnit = tickUnit;
        }

        public double getScale() {
            return scale;
        }

        public void setScale(double scale) {
            this.scale = scale;
        }

        public String getFormatter() {
            return formatter;
        }

        public void setFormatter(String formatter) {
            this.formatter = formatter;
        }

        @Override
        public String toString() {
            return "Range [lowerBound=" + lowerBound + ", upperBound=" + upperBound + ", tickUnit=" + tickUnit
                    + ", scale=" + scale + ", formatter=" + formatter + "]";
        }

    }

    /**
     * The Y axis label is appended only when more than one overlay chart exists. For example,
     * series "A" on an axis labelled "B" gives "A [B]" with two charts and just "A" with one.
     */
    private String getSeriesLabel(XYChart<Number, Number> chart, SeriesData<T> seriesData) {
        return seriesData.getSeries().getName()
                + (overlayCharts.size() == 1 ? "" : " [" + chart.getYAxis().getLabel() + "]");
    }

    public MultiAxesXYChart(Double defaultStrokewidth) {
        super();
        setAlignment(Pos.CENTER_LEFT);

        // Registered before any chart exists, so the first addOverlayChart already triggers a
        // rebuild.
        overlayCharts.addListener((InvalidationListener) (observable) -> {
            rebuildChart();
        });

        detailsWindow = new AnchorPane();
    }

    /**
     * Does nothing when no chart is registered for the key.
     */
    private void resetYAxisScale(AxisKey axisKey) {
        XYChart<Number, Number> chart = overlayCharts.get(axisKey);
        if (chart != null) {
            chart.getYAxis().setAutoRanging(true);
        }
    }

    /**
     * Does nothing when no chart exists for the key. The cast requires the chart's Y axis to be a
     * ValueAxis.
     */
    private void setYAxisScale(AxisKey axisKey, double newLowerBound, double newUpperBound, double tickUnit) {
        XYChart<Number, Number> chart = overlayCharts.get(axisKey);
        if (chart == null) {
            return;
        }
        ValueAxis<Number> yAxis = (ValueAxis<Number>) chart.getYAxis();
        boolean forceLowerUpperBounds = true;

        yAxis.setAutoRanging(!forceLowerUpperBounds);

        // For this axis type, autoRange is run on the requested bounds with the axis's current
        // length and a label size of twice the font size, to get a matching scale and formatter.
        // Bounds and tick unit are then replaced by the requested values before the range is
        // installed.
        if (yAxis instanceof ConfigurableRangingNumberAxis configurableRangingYAxis) {
            Range range = getRangeFromObjectArray(configurableRangingYAxis.getRange());
            Side side = configurableRangingYAxis.getAxisEffectiveSide();
            // Length is measured along the axis: height for a left or right side, width for top or
            // bottom.
            double length = side.isVertical() ? configurableRangingYAxis.getHeight()
                    : configurableRangingYAxis.getWidth();
            double labelSize = (configurableRangingYAxis.getTickLabelFont().getSize() * 2);

            range = getRangeFromObjectArray(
                    configurableRangingYAxis.autoRange(newLowerBound, newUpperBound, length, labelSize, true));

            range.setLowerBound(newLowerBound);
            range.setUpperBound(newUpperBound);
            range.setTickUnit(tickUnit);

            configurableRangingYAxis.setRange(range.toArray(), false);
        } else {
            // Other ValueAxis types only get the bounds; the tick unit is not applied.
            yAxis.setLowerBound(newLowerBound);
            yAxis.setUpperBound(newUpperBound);
        }
    }

    @SuppressWarnings("unchecked")
    private Range getRangeFromObjectArray(Object rangeObject) {
        Object[] rangeArray = (Object[]) rangeObject;
        return new Range(rangeArray);
    }

    private void applyRangeOptions(RangeOptions rangeOptions) {
        AxisKey axisKey = rangeOptions.getAxisKey();
        boolean autoRange = rangeOptions.isAutoRange();
        double lowerBound = rangeOptions.getLowerBound();
        double upperBound = rangeOptions.getUpperBound();
        double tickUnit = rangeOptions.getTickUnit();

        LOGGER.trace(String.format("Applying RangeOptions: %s", rangeOptions.toString()));
        if (autoRange) {
            resetYAxisScale(axisKey);
        } else {
            setYAxisScale(axisKey, lowerBound, upperBound, tickUnit);
        }
    }

    /**
     * A null argument is ignored. Options are stored before being applied, so if the chart for
     * that axis does not exist yet, addSeries applies them once it does.
     */
    public void setRangeOptions(RangeOptions rangeOptions) {
        if (rangeOptions == null) {
            return;
        }

        axisRangeOptions.put(rangeOptions.getAxisKey(), rangeOptions);

        applyRangeOptions(rangeOptions);
    }

    public XYChart<Number, Number> getOverlayChart(AxisKey axisKey) {
        return overlayCharts.get(axisKey);
    }

    /**
     * A copy in the set's sorted order; changing the list does not change the chart.
     */
    public List<SeriesData<T>> getSeriesList() {
        return new ArrayList<>(chartSeriesData);
    }

    @SuppressWarnings("null")
    public void removeSeries(XYChart<Number, Number> chart, SeriesData<T> seriesData) {
        seriesData.setVisible(false);

        ObservableList<Series<Number, Number>> data = chart.getData();
        Series<Number, Number> series = seriesData.getSeries();

        LOGGER.trace(String.format("(Before removing series %s) seriesData: %s - No. of series on %s = %s", series, seriesData, chart, chart.getData().size()));
        data.remove(series);
        chartSeriesData.remove(seriesData);
        LOGGER.trace(String.format("(After removing series %s) seriesData: %s - No. of series on %s = %s", series, seriesData, chart, chart.getData().size()));
    }

    /**
     * Replaces any entry that SeriesEquivalence considers the same as seriesData, then adds the
     * new series to the chart, records it, reapplies stored range options for its axis and styles
     * its line.
     */
    public void addSeries(XYChart<Number, Number> chart, SeriesData<T> seriesData) {
        seriesData.setVisible(true);

        ObservableList<Series<Number, Number>> data = chart.getData();

        SeriesEquivalence<T> seriesEquivalence = new SeriesEquivalence<>();

        // Check if now-added seriesData was added earlier remove pre-existing one in
        // this case
        boolean isSeriesPresent = chartSeriesData.stream().anyMatch(x -> seriesEquivalence.doEquivalent(x, seriesData));

        if (isSeriesPresent) {
            // If pre-existing series is found, remove it and add the given one
            LOGGER.trace(String.format("Updating chart series %s", seriesData.toString()));
            // Only the first equivalent entry is removed. The break is required because removing
            // from the TreeSet and then continuing the loop would throw
            // ConcurrentModificationException.
            for (SeriesData<T> existingSeriesData : chartSeriesData) {
                if (seriesEquivalence.doEquivalent(existingSeriesData, seriesData)) {
                    existingSeriesData.setVisible(false);

                    Series<Number, Number> series = existingSeriesData.getSeries();
                    LOGGER.trace(String.format("Removing pre-existing chart series %s (present? %s)", existingSeriesData, data.contains(series)));
                    data.remove(series);
                    chartSeriesData.remove(existingSeriesData);
                    isSeriesPresent = false;
                    break;
                }
            }
        }

        Series<Number, Number> series = seriesData.getSeries();
        if (seriesData.isVisible()) {
            LOGGER.trace(String.format("(Before adding series %s) seriesData: %s - No. of series on %s = %s", series, seriesData, chart, chart.getData().size()));
            data.add(series);
            LOGGER.trace(String.format("(After adding series %s) seriesData: %s - No. of series on %s = %s", series, seriesData, chart, chart.getData().size()));

            LOGGER.trace(String.format("xyChart.getData().indexOf(series) for series %s = %s", getSeriesLabel(chart, seriesData), chart.getData().indexOf(series)));
        }

        // The flag is false both when no equivalent existed and after one was replaced, so in both
        // cases the new entry is recorded.
        if (!isSeriesPresent) {
            LOGGER.trace(String.format("Adding seriesData %s to chartSeriesData", seriesData));
            chartSeriesData.add(seriesData);
        }

        // Reapplied after new data so a fixed range chosen earlier for this axis is not lost to
        // autoranging.
        RangeOptions rangeOptions = axisRangeOptions.get(seriesData.getAxisKey());
        if (rangeOptions != null) {
            LOGGER.trace(String.format("Applying %s", rangeOptions));
            applyRangeOptions(rangeOptions);
        }

        if (seriesData.isVisible()) {
            styleChartLine(chart, seriesData);
        }
    }

    private void hideSeries(XYChart<Number, Number> chart, SeriesData<T> seriesData) {
        removeSeries(chart, seriesData);
    }

    /**
     * Goes through addSeries, so it also runs the equivalence replacement and reapplies range
     * options.
     */
    private void unhideSeries(XYChart<Number, Number> chart, SeriesData<T> seriesData) {
        addSeries(chart, seriesData);
    }

    /**
     * Each overlay chart gets the same title.
     */
    public void setTitle(String title) {
        overlayCharts.entrySet().forEach(entry -> entry.getValue().setTitle(title));
    }

    /**
     * When side is given, the Y axis is placed on that side, labelled with the key, and bounded by
     * the series' Y extremes; for example minY 0 and maxY 100 give bounds 0 to 100. A put under an
     * existing key replaces that chart.
     */
    public void addOverlayChart(AxisKey axisKey, SeriesData<T> seriesData, ValueAxis<Number> xAxis,
                                ValueAxis<Number> yAxis, Side side) {
        if (side != null) {
            yAxis.setSide(side);
            yAxis.setLabel(axisKey.toString());
            yAxis.setLowerBound(seriesData.getMinY().doubleValue());
            yAxis.setUpperBound(seriesData.getMaxY().doubleValue());
        }

        XYChart<Number, Number> chart = createOverlayChart(xAxis, yAxis);
        LOGGER.trace("Added new overlay chart " + chart + " with xAxis " + xAxis + " (label=" + chart.getXAxis().getLabel() + ")");

        chart.setAnimated(false);
        chart.getStyleClass().add("chart");

        // Right-side charts are shifted by the same 60 px as yAxisWidth.
        if (Side.RIGHT == side) {
            chart.setTranslateX(60);
        }

        // The chart is put into the map before the series is added, so stored range options for
        // this axis find the chart when addSeries applies them.
        overlayCharts.put(axisKey, chart);
        addSeries(chart, seriesData);
    }

    /**
     * Called once per addOverlayChart with the prepared axes; the returned chart is stored under
     * the axis key.
     */
    abstract protected XYChart<Number, Number> createOverlayChart(ValueAxis<Number> xAxis, ValueAxis<Number> yAxis);

    /**
     * The next getLegend call then builds a new legend from the current series.
     */
    public void invalidateLegend() {
        legend = null;
    }

    public Node getLegend() {
        return getLegend(null);
    }

    /**
     * The legend is cached, so series added after the first call appear only after
     * invalidateLegend. A given consumer replaces the default hide/unhide toggle; in either case
     * the chart is rebuilt and the last-selected rule is rechecked.
     */
    public Node getLegend(Consumer<SeriesData<T>> customLegendCheckBoxHandlingMethod) {
        if (legend == null) {
            // Construct legend the first time it is requested
            LOGGER.debug("Creating new legend for chart " + this + "...");
            legend = new HBox();
            legend.getStyleClass().add("legend");

            LegendCheckBoxStatusChecker legendCheckBoxStatusChecker = new LegendCheckBoxStatusChecker();
            for (SeriesData<T> seriesData : chartSeriesData) {
                LOGGER.trace("Creating new legend item for seriesData " + seriesData + " in chart " + this + "...");
                AxisKey axisKey = seriesData.getAxisKey();
                XYChart<Number, Number> chart = overlayCharts.get(axisKey);
                String legendText = getSeriesLabel(chart, seriesData);

                CheckBox checkBox = new CheckBox(legendText);
                // Registered so keepLastSelectedCheckBoxDisabled sees every box of this legend.
                legendCheckBoxStatusChecker.add(checkBox);
                checkBox.setStyle("-fx-text-fill: " +
                        ColorUtils.toRGBCode(seriesData.getColor()));
                checkBox.setSelected(true);
                checkBox.setOnAction((ActionEvent event) -> {
                    if (customLegendCheckBoxHandlingMethod != null) {
                        customLegendCheckBoxHandlingMethod.accept(seriesData);
                    } else if (seriesData.isVisible()) {
                        // Data series are added to graph when checkbox is on and removed when it is
                        // off
                        LOGGER.debug("Removing series " + seriesData);
                        hideSeries(chart, seriesData);
                    } else {
                        LOGGER.debug("Adding series " + seriesData);
                        unhideSeries(chart, seriesData);
                    }
                    rebuildChart();
                    legendCheckBoxStatusChecker.keepLastSelectedCheckBoxDisabled();
                });

                // Shows the full label on hover after 250 ms.
                Tooltip legendTooltip = new Tooltip(legendText);
                legendTooltip.setShowDelay(new Duration(250));
                Tooltip.install(checkBox, legendTooltip);

                legend.getChildren().add(checkBox);
            }

            // With only one series, its box starts disabled.
            legendCheckBoxStatusChecker.keepLastSelectedCheckBoxDisabled();

            legend.setAlignment(Pos.CENTER);
            legend.setSpacing(20);
            legend.setStyle("-fx-padding: 0 10 20 10");
        }

        return legend;
    }

    /**
     * A bordered VBox holding one row per series that has a data point at the pointer's X
     * position.
     */
    private class DetailsPopup extends VBox {

        private DetailsPopup(XYChart<Number, Number> chart) {
            setVisible(false);

            setStyle(
                    "-fx-border-width: 1px; -fx-padding: 5 5 5 5px; -fx-border-color: gray; -fx-background-color: transparent;");
        }

        /**
         * Strictly below the tolerance: data Y 49, mouse Y 50 and tolerance 3 gives true; a
         * tolerance of 0 never matches.
         */
        private boolean isMouseNearLine(Number realYValue, Number yValueUnderMouse, Double tolerance) {
            return Math.abs(yValueUnderMouse.doubleValue() - realYValue.doubleValue()) < tolerance;
        }

        /**
         * Turns a pixel position into a Y data value, giving 0 when the axis returns null. The
         * cast expects the axis to return a Double.
         */
        private double normalizeYValue(XYChart<Number, Number> chart, double value) {
            Double val = (Double) chart.getYAxis().getValueForDisplay(value);
            if (val == null) {
                return 0d;
            }
            return val;
        }

        /**
         * Assumes the data is sorted by ascending X. It returns the first point whose X equals the
         * target, or the first point right of the gap containing it. For example, Xs 1, 2, 3 and
         * target 2.5 give the point at 3, since 2 < 2.5 < 3. previousXValue starts at
         * Double.MAX_VALUE, so the first point matches only exactly. A target before the first X
         * or past the last gives null.
         */
        private NumberDataSet getXYValuesForGraphXCoord(Series<Number, Number> series, Number graphXCoord) {
            List<Data<Number, Number>> dataList = series.getData();

            Double actualXValue = graphXCoord.doubleValue();
            Double previousXValue = Double.MAX_VALUE;
            for (Data<Number, Number> data : dataList) {
                Double currentXValue = data.getXValue().doubleValue();

                if (currentXValue.equals(graphXCoord)
                        || (previousXValue < actualXValue && actualXValue < currentXValue)) {
                    return new NumberDataSet(data.getXValue(), data.getYValue());

                }
                previousXValue = currentXValue;
            }

            return null;
        }

        /**
         * Returns null when the series has no point at the pointer's X, so showChartDescription
         * skips that series.
         */
        private HBox buildPopupRow(MouseEvent event, SeriesData<T> seriesData) {
            Series<Number, Number> series = seriesData.getSeries();
            XYChart<Number, Number> chart = overlayCharts.get(seriesData.getAxisKey());

            Label seriesLabel = new Label(getSeriesLabel(chart, seriesData));
            seriesLabel.setTextFill(seriesData.getColor());

            Number xDataValue = chart.getXAxis().getValueForDisplay(event.getX());
            NumberDataSet dataValues = getXYValuesForGraphXCoord(series, xDataValue);
            if (dataValues == null) {
                return null;
            }

            // The Y values 10 px above and below the pointer set the tolerance to the data span of
            // 20 pixels. For example, values 52 and 48 give a tolerance of 4, and the label turns
            // bold when the point's Y is within 4 of the value under the mouse.
            Number yValueLower = Math.round(normalizeYValue(chart, event.getY() - 10));
            Number yValueUpper = Math.round(normalizeYValue(chart, event.getY() + 10));
            Number yValueUnderMouse = Math.round((Double) chart.getYAxis().getValueForDisplay(event.getY()));

            if (isMouseNearLine(dataValues.getY(), yValueUnderMouse,
                    Math.abs(yValueLower.doubleValue() - yValueUpper.doubleValue()))) {

                seriesLabel.setStyle("-fx-font-weight: bold");
            }

            // X and Y are formatted with this thread's locale formatter.
            return new HBox(10, seriesLabel,
                    new Label("(" + decimalFormatter.get().format(dataValues.getX()) + ", "
                            + decimalFormatter.get().format(dataValues.getY()) + ")"));
        }

        /**
         * Rows are rebuilt on each call. The result is true only if at least one series produced a
         * row; the caller hides the popup otherwise.
         */
        public boolean showChartDescription(MouseEvent event) {
            getChildren().clear();

            boolean mouseInDataRange = false;

            for (SeriesData<T> seriesData : chartSeriesData) {
                HBox popupRow = buildPopupRow(event, seriesData);
                if (popupRow == null) {
                    continue;
                }

                mouseInDataRange = true;
                getChildren().add(popupRow);
            }

            return mouseInDataRange;
        }
    }

    /**
     * Keeps the user from unchecking the last selected legend box. With exactly one box selected,
     * that box is disabled; otherwise every selected box is enabled again. Unchecked boxes are
     * never disabled. For example, with three boxes and two unchecked, the remaining one is
     * disabled; checking another makes two selected, and the disabled one is re-enabled.
     */
    private class LegendCheckBoxStatusChecker {

        List<CheckBox> checkBoxes = new ArrayList<>();

        public void add(CheckBox checkBox) {
            checkBoxes.add(checkBox);
        }

        public void keepLastSelectedCheckBoxDisabled() {
            List<CheckBox> selectedCheckBoxes = new ArrayList<>();

            int selectedCheckBoxCount = 0;
            for (CheckBox checkBox : checkBoxes) {
                if (checkBox.isSelected()) {
                    selectedCheckBoxCount++;
                    selectedCheckBoxes.add(checkBox);
                }
            }

            if (selectedCheckBoxCount == 1) {
                selectedCheckBoxes.get(0).setDisable(true);
            } else {
                for (CheckBox checkBox : selectedCheckBoxes) {
                    if (checkBox.isDisable()) {
                        checkBox.setDisable(false);
                    }
                }
            }
        }
    }
}
