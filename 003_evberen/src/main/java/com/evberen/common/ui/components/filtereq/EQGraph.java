/*
 * Draws the magnitude response of each filter group as an area series on one chart with a
 * logarithmic frequency axis, and keeps that chart in step with the model. initialize stores the
 * model, builds the chart from the group names the chart service returns, then listens on the
 * model's pending chart data list so that entries queued later become new series. Each series that
 * has extra data gets a control node whose mouse events set the editing and hovered filter
 * properties for other components to observe. Clicking a legend entry takes its series off the
 * chart or puts it back, updates the model's visibility flag and recalculates the total.
 * initialize must run before the other methods, because it sets the model, palette and chart they
 * read.
 */
package com.evberen.common.ui.components.filtereq;

import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamsExtraValue;
import com.evberen.common.core.components.charts.decorators.filtereq.FilterEQControlNode;
import com.evberen.common.core.config.types.charts.AxisKey;
import com.evberen.common.core.config.types.charts.RangeOptions;
import com.evberen.common.core.config.types.charts.data.SeriesData;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.ui.components.charts.ConfigurableRangingNumberAxis;
import com.evberen.common.ui.components.charts.LogarithmicAxis;
import com.evberen.common.ui.components.charts.MultiAxesAreaChart;
import com.evberen.common.ui.components.charts.MultiAxesXYChart;
import com.evberen.common.ui.components.charts.colours.ParulaColors;
import com.evberen.common.ui.components.charts.factories.FilterEQOverlayChartFactory;
import com.evberen.common.ui.components.filtereq.model.FilterEQModel;
import com.evberen.common.utils.Pair;
import com.evberen.common.utils.math.datasets.RealDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Side;
import javafx.scene.chart.ValueAxis;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EQGraph extends VBox {

    private static final Logger LOGGER = LoggerFactory.getLogger(EQGraph.class);
    /**
     * Public and mutable: getXAxis applies it only when it is not null, so setting it to null
     * leaves new axes unlabelled, and a change affects only axes created afterwards.
     */
    public static String ABSCISSA_LABEL = "Frequency (Hz)";

    /**
     * Set by initialize; every other method reads it, so it is null until then.
     */
    FilterEQModel model;

    /**
     * Counts the series added so far and is passed to the palette as the colour index; toggling a
     * series off does not lower it.
     */
    private int seriesCount;

    /**
     * addChartData always draws into the first entry, so createChart must have added a chart
     * first.
     */
    private final List<MultiAxesXYChart<FilterEQParamsExtraValue>> charts = new ArrayList<>();

    private ParulaColors parulaColors;

    /**
     * Set when a control node is pressed; it is not cleared on release.
     */
    private final ObjectProperty<Filter> editingFilter = new SimpleObjectProperty<>();

    /**
     * Set on press or enter, and cleared on exit or release only when it still points at that
     * node's filter.
     */
    private final ObjectProperty<Filter> hoveredFilter = new SimpleObjectProperty<>();

    private final Map<AxisKey, RangeOptions> axisRangeOptions = new HashMap<>();


    @Inject
    public EQGraph() {
        setId("chartPane");
    }

    public void initialize(FilterEQModel model) {
        this.model = model;
        setStyleClasses();
        parulaColors = ParulaColors.getNewInstance(10, true);
        // Stored before createChart runs, because createOneChart applies the MAG entry to the
        // chart it builds.
        axisRangeOptions.put(AxisKey.MAG, new RangeOptions(AxisKey.MAG, false, -16.0, +16.0, 4.0));

        createChart();
        //Observe pending chart data
        ListChangeListener<? super Pair<String, Boolean>> chartDataListener = (c) ->  {
            while(c.next()) {
                if(c.wasAdded()) {
                    // Each added change consumes the head entry of the queue while holding the
                    // list's lock, so callers that also lock the list see a consistent queue; the
                    // entry is removed only after its series has been drawn.
                    synchronized (model.getPendingChartData()) {
                        Pair<String, Boolean> chartData = model.getPendingChartData().get(0);
                        // Value 1 is the group name and value 2 the legend flag; a null flag is
                        // treated as false in addChartData.
                        addChartData(chartData.getValue1(), chartData.getValue2());
                        model.getPendingChartData().remove(0);
                    }
                }
            }
        };
        model.getPendingChartData().addListener(chartDataListener);
    }


    public ObjectProperty<Filter> hoveredFilterProperty() {
        return hoveredFilter;
    }

    public ObjectProperty<Filter> editingFilterProperty() {
        return editingFilter;
    }

    public void dispose() {
    }

    /**
     * With no extra data the fill is opaque; otherwise the extra value's own flag decides.
     */
    private boolean isSeriesOpaqueFill(String groupName, FilterEQParamsExtraValue extraValue) {
        boolean isSeriesOpaqueFill = true;
        if(extraValue != null) {
            isSeriesOpaqueFill = extraValue.isOpaque();
        }
        return isSeriesOpaqueFill;
    }

    /**
     * A colour already stored on the extra value wins. Otherwise the palette picks one from the
     * group name and seriesCount, and it is written back so later calls for the same group reuse
     * it. For example, the first group without a colour gets parulaColors.get(name, 0).
     */
    private Color getSeriesColour(String groupName, FilterEQParamsExtraValue extraValue) {
        Color predefinedSeriesColor = null;
        Color seriesColor = null;
        if(extraValue != null) {
            predefinedSeriesColor = extraValue.getColor();
            if(predefinedSeriesColor != null) {
                seriesColor = predefinedSeriesColor;
                LOGGER.trace("Using predefined Color {} for series {}", predefinedSeriesColor, groupName);
            }
        }
        if (seriesColor == null) {
            seriesColor = parulaColors.get(groupName, seriesCount);
            if(extraValue != null) {
                extraValue.setColor(seriesColor);
            }
        }
        return seriesColor;
    }

    private SeriesData<FilterEQParamsExtraValue> getSeries(String groupName, AxisKey axisKey, List<RealDataSet> realData, boolean editable,
                                                            FilterEQParamsExtraValue extraValue) {

        Color seriesColor = getSeriesColour(groupName, extraValue);
        boolean opaqueFill = isSeriesOpaqueFill(groupName, extraValue);
        Double strokewidth = SeriesData.DEFAULT_STROKEWIDTH;

        // A control node is created only once per extra value, so rebuilding a group's series
        // reuses the existing node and its listeners instead of stacking new handlers.
        if(extraValue != null && extraValue.getDecoration() == null) {
            final FilterEQControlNode decoration = new FilterEQControlNode(extraValue);

            //set listeners in order to track hover and editing events
            decoration.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                // Pressing sets the hover as well, so the filter stays highlighted while it is
                // being edited.
                editingFilter.set(extraValue.getFilter());
                hoveredFilter.set(extraValue.getFilter());
            });
            decoration.addEventFilter(MouseEvent.MOUSE_ENTERED, e -> {
                hoveredFilter.set(extraValue.getFilter());
            });
            decoration.addEventFilter(MouseEvent.MOUSE_EXITED, e -> {
                // During a drag the pointer can leave the node, so the hover is kept; the release
                // filter clears it instead.
                if(decoration.isDragInProgress()) {
                    return;
                }
                // The hover is cleared only if it still belongs to this filter, so leaving one
                // node does not clear a hover that another node's enter has already set.
                if(hoveredFilter.get() == extraValue.getFilter()) {
                    hoveredFilter.set(null);
                }
            });
            decoration.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
                // The event coordinates are local to the node, so contains tells whether the
                // pointer was released outside it; this covers the exit that was skipped during
                // the drag.
                if(hoveredFilter.get() == extraValue.getFilter() && !decoration.contains(e.getX(), e.getY())) {
                    hoveredFilter.set(null);
                }
            });

            extraValue.setDecoration(decoration);
        }
        return new SeriesData<>(groupName, axisKey, seriesColor, opaqueFill, strokewidth, realData, editable, extraValue);
    }

    private LogarithmicAxis getXAxis(SeriesData<FilterEQParamsExtraValue> seriesData) {
        // The axis spans the series' x range rounded outward, e.g. 19.5 to 20000.3 gives 19 to
        // 20001; in createOneChart only the first visible group sets these bounds.
        LogarithmicAxis xAxis = new LogarithmicAxis(Math.floor(seriesData.getMinX().doubleValue()), Math.ceil(seriesData.getMaxX().doubleValue()));
        if(ABSCISSA_LABEL != null) {
            xAxis.setLabel(ABSCISSA_LABEL);
        }
        return xAxis;
    }

    private ValueAxis<Number> getYAxis() {
        return new ConfigurableRangingNumberAxis();
    }

    private MultiAxesXYChart<FilterEQParamsExtraValue> getAreaChart(AxisKey axisKey, SeriesData<FilterEQParamsExtraValue> seriesData, ValueAxis<Number> yAxis, LogarithmicAxis xAxis, Side side) {
        MultiAxesXYChart<FilterEQParamsExtraValue> chart = new MultiAxesAreaChart<>(SeriesData.DEFAULT_STROKEWIDTH, new FilterEQOverlayChartFactory());
        model.followFilterSettings(chart, seriesData);
        chart.addOverlayChart(axisKey, seriesData, xAxis, yAxis, side);
        return chart;
    }


    /**
     * The model stops following the series before the series leaves its overlay chart, the reverse
     * of the order in addSeries.
     */
    private void removeSeries(AxisKey axisKey, MultiAxesXYChart<FilterEQParamsExtraValue> chart, SeriesData<FilterEQParamsExtraValue> seriesData) {
        model.unfollowFilterSettings(seriesData);
        chart.removeSeries(chart.getOverlayChart(axisKey), seriesData);
    }

    /**
     * The series goes onto the chart before the model follows it. When a legend is requested, the
     * existing legend node is swapped in place so its position among the children is kept; a
     * pane without a legend gets it below the chart.
     */
    private void addSeries(AxisKey axisKey, MultiAxesXYChart<FilterEQParamsExtraValue> chart, SeriesData<FilterEQParamsExtraValue> seriesData, boolean addLegend) {
        chart.addSeries(chart.getOverlayChart(axisKey), seriesData);
        model.followFilterSettings(chart, seriesData, addLegend);

        if(addLegend) {
            int legendIndex = getChildren().indexOf(chart.getLegend());
            chart.invalidateLegend();
            if(legendIndex >= 0) {
                getChildren().set(legendIndex, chart.getLegend(x -> toggleSeriesVisibility(chart, x, false) ));
            } else {
                getChildren().add(chart.getLegend(x -> toggleSeriesVisibility(chart, x, false) ));
            }
        }
    }

    /**
     * The branch depends on visibility before the change, and isVisible is read again afterwards
     * for the model's flag. Legend callbacks pass false, so toggling never rebuilds the legend.
     */
    private void toggleSeriesVisibility(MultiAxesXYChart<FilterEQParamsExtraValue> chart, SeriesData<FilterEQParamsExtraValue> seriesData, boolean addLegend) {
        LOGGER.trace("Toggling visibility of series {} to {}", seriesData.getName(), !seriesData.isVisible());
        AxisKey axisKey = seriesData.getAxisKey();
        if(seriesData.isVisible()) {
            removeSeries(axisKey, chart, seriesData);
        } else {
            addSeries(axisKey, chart, seriesData, addLegend);
        }
        model.getChartModel().toggleVisibilityFlag(seriesData.getName(), seriesData.isVisible());
        model.recalculateTotal();
    }

    /**
     * A group is hidden only if it has extra data and the model reports that data's filter as
     * hidden; groups without extra data are always shown.
     */
    private boolean isHiddenFilter(String groupName) {
        FilterEQParamsExtraValue extraData = model.getChartModel().getGroupExtraData(groupName);
        return extraData != null && model.getChartModel().isHiddenFilter(extraData.getFilter());
    }

    private List<String> getChartData() {
        return model.getChartService().computeTransferFunctions(model.getFilterSet(), false);
    }

    /**
     * Draws one queued group on the existing chart, skipping hidden groups and treating a null
     * legend flag as false.
     */
    private void addChartData(String groupName, Boolean addLegend) {
        if(isHiddenFilter(groupName)) {
            return;
        }
        addLegend = addLegend != null ? addLegend : false;
        MultiAxesXYChart<FilterEQParamsExtraValue> chart = this.charts.get(0);

        FilterEQParamsExtraValue groupExtraData = model.getChartModel().getGroupExtraData(groupName);

        SeriesData<FilterEQParamsExtraValue> magSeriesData = getSeries(groupName, AxisKey.MAG,
            model.getChartModel().getModuli(model.getChartModel().getComplexData(groupName), r -> model.getChartModel().toDecibels(r)),
            model.getChartModel().isEditable(groupName), groupExtraData);
        addSeries(AxisKey.MAG, chart, magSeriesData, addLegend);
        // Advanced so that the next palette colour uses a new index.
        seriesCount++;
    }

    private void addChart(MultiAxesXYChart<FilterEQParamsExtraValue> chart, boolean addLegend) {
        charts.add(chart);
        getChildren().add(chart);
        // Binding ties the chart's preferred size to the pane's size, and a bound property can no
        // longer be set directly.
        chart.prefHeightProperty().bind(heightProperty());
        chart.prefWidthProperty().bind(widthProperty());
        if(addLegend) {
            // The legend is placed below the chart, and clicking one of its entries toggles that
            // series.
            getChildren().add(chart.getLegend( seriesData -> toggleSeriesVisibility(chart, seriesData, false) ));
        }
    }

    private void addChart(MultiAxesXYChart<FilterEQParamsExtraValue> chart) {
        addChart(chart, false);
    }

    /**
     * Only the children are changed; the charts list is left for the caller, which removeCharts
     * clears afterwards.
     */
    private void removeChart(MultiAxesXYChart<FilterEQParamsExtraValue> chart, boolean removeLegend) {
        if(removeLegend) {
            getChildren().remove(chart.getLegend());
        }
        getChildren().remove(chart);
    }

    private void removeChart(MultiAxesXYChart<FilterEQParamsExtraValue> chart) {
        removeChart(chart, false);
    }

    /**
     * Legends are not removed here, since removeChart is called without its legend flag.
     */
    private void removeCharts() {
        for (MultiAxesXYChart<FilterEQParamsExtraValue> chart : charts) {
            removeChart(chart);
        }
        charts.clear();
    }


    /**
     * Builds a single chart holding the magnitude series of every non-hidden filter group in the data model.
     */
    private MultiAxesXYChart<FilterEQParamsExtraValue> createOneChart() {

        // Stays null until the first visible group, which creates the chart and its axes and gets
        // the MAG range options; later groups are added as plain series without a legend. If every
        // group is hidden or the list is empty, null is returned.
        MultiAxesXYChart<FilterEQParamsExtraValue> chart = null;

        for(String groupName : getChartData()) {
            if(isHiddenFilter(groupName)) {
                continue;
            }
            FilterEQParamsExtraValue groupExtraData = model.getChartModel().getGroupExtraData(groupName);

            List<RealDataSet> magnitudeData = model.getChartModel().getModuli(model.getChartModel().getComplexData(groupName), r -> model.getChartModel().toDecibels(r));
            SeriesData<FilterEQParamsExtraValue> magSeriesData = getSeries(groupName, AxisKey.MAG, magnitudeData,
                    model.getChartModel().isEditable(groupName), groupExtraData);

            if (chart == null) {
                chart = getAreaChart(AxisKey.MAG, magSeriesData, getYAxis(), getXAxis(magSeriesData), Side.LEFT);
                chart.setRangeOptions(axisRangeOptions.get(AxisKey.MAG));
            } else {
                addSeries(AxisKey.MAG, chart, magSeriesData,false);
            }

            seriesCount++;
        }
        return chart;
    }

    private void setStyleClasses() {
        getStyleClass().add("pane");
    }

    /**
     * Existing charts are removed first, so calling this again replaces the chart instead of
     * adding a second one.
     */
    private void createChart() {
        removeCharts();
        MultiAxesXYChart<FilterEQParamsExtraValue> chart = createOneChart();
        addChart(chart);
    }

}
