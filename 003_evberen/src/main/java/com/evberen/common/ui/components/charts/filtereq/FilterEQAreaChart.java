/*
 * Draws an area chart whose data points carry filter parameters as extra values, and pins a
 * control node onto the point at each series' filter frequency. Series added through the series
 * list are decorated at once. When a control node cannot yet bind to its series, the series is
 * queued and retried at the end of the next plot layout. After every layout the given shading
 * strategy first adjusts the fill paths.
 */
package com.evberen.common.ui.components.charts.filtereq;

import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamsExtraValue;
import com.evberen.common.core.components.charts.decorators.filtereq.FilterEQControlNode;
import com.evberen.common.ui.components.charts.shading.AreaChartShadingStrategy;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.Axis;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterEQAreaChart extends AreaChart<Number, Number> {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(FilterEQAreaChart.class);
    
    /**
     * Series whose control node refused the series binding; layoutPlotChildren retries each one
     * and then empties the list.
     */
    private List<Series<Number, Number>> seriesPendingDecoration = new ArrayList<>();
    /**
     * Runs after every plot layout; the factories pass either a strategy that does nothing or one
     * that moves the fill edges to the axis lower bound.
     */
    private AreaChartShadingStrategy areaChartShadingStrategy;
    
    public FilterEQAreaChart(
            Axis<Number> xAxis,
            Axis<Number> yAxis,
            AreaChartShadingStrategy areaChartShadingStrategy) {
        super(xAxis, yAxis);
        this.areaChartShadingStrategy = areaChartShadingStrategy;
    }
    
    // Binary search for the item whose x value matches, or is nearest to, the frequency.
    private int findIndexOfFrequency(
            ObservableList<Data<Number, Number>> data,
            int from,
            int to) {
        // An empty range ends the search with -1; a series with no data arrives here as from=0,
        // to=-1.
        if (from > to) {
            return -1;
        }
        int indexOf = -1;
        // The search requires x values in ascending order. The target frequency is read from the
        // probed item's own extra value, so if the probe lands on an item without one, or with a
        // null frequency, the result is -1.
        int testIndex = (to + from)/2;
        Data<Number, Number> item = data.get(testIndex);
        double x = item.getXValue().doubleValue();
        FilterEQParamsExtraValue extraValue = (FilterEQParamsExtraValue)item.getExtraValue();
        Double frequency = null;
        if (extraValue != null) {
            frequency = extraValue.getFrequency();
            if (frequency != null) {
                LOGGER.trace(String.format("Validating x value %s of index %s against frequency %s " +
                                "(from=%s, to=%s)",
                        x, testIndex, frequency, from, to));
                // Integer extremes at the edges let the first and last items bracket frequencies
                // beyond the data. For x values 10,20,40 and frequency 5, index 1 fails, then
                // index 0 matches because MIN < 5 < 20.
                double previousX = (testIndex == 0) ? Integer.MIN_VALUE :
                    data.get(testIndex - 1).getXValue().doubleValue();
                double nextX = (testIndex == data.size() - 1) ? Integer.MAX_VALUE :
                    data.get(testIndex + 1).getXValue().doubleValue();
                LOGGER.trace(String.format("Validating x value %s of index %s against frequency %s " +
                                "(from=%s, to=%s, previousX=%s, nextX=%s)",
                        x, testIndex, frequency, from, to, previousX, nextX));
                // A match is an exact x, or a frequency strictly between the neighbouring x
                // values. For x values 10,20,40 and frequency 30, the first probe is index 1
                // (x=20); since 10 < 30 < 40, index 1 is returned.
                if (x == frequency ||
                    (previousX < frequency && nextX > frequency)) {
                    indexOf = testIndex;
                } else if (x < frequency) {
                    indexOf = findIndexOfFrequency(data, testIndex + 1, to);
                } else {
                    indexOf = findIndexOfFrequency(data, from, testIndex - 1);
                }
            }
        }
        // Logs <None> rather than calling data.get(-1), which would throw.
        LOGGER.trace(String.format("Found x value %s closest to frequency %s at index %s",
                (indexOf == -1) ? "<None>" : data.get(indexOf).getXValue().doubleValue(),
                frequency, indexOf));
        return indexOf;
    }
    
    /**
     * Attaches the extra value's control node at the given item, unless that item's node already
     * is a control node. Items without a frequency are left untouched.
     */
    private void placeDecoration(Series<Number, Number> series, int itemIndex) {
        Data<Number, Number> item = series.getData().get(itemIndex);
        FilterEQParamsExtraValue extraValue =
            (FilterEQParamsExtraValue)series.getData().get(itemIndex).getExtraValue();
        if (extraValue != null && extraValue.getFrequency() != null) {
            Node decoration = item.getNode();
            if (!(decoration instanceof FilterEQControlNode)) {
                decoration = extraValue.getDecoration();
                // Nothing is placed when there is no decoration or the series has no chart; only a
                // trace is logged.
                if (decoration == null || series.getChart() == null) {
                    LOGGER.trace("Retrieved existing decoration {} for line {}", decoration,
                            extraValue.getName());
                } else {
                    FilterEQControlNode peqChartControlNode = (FilterEQControlNode)decoration;
                    // Taking the node out of the plot children first stops a re-placed node from
                    // being added twice.
                    peqChartControlNode.remove(getPlotChildren());
                    // When setSeries returns false, placement waits: the series is queued for the
                    // next layoutPlotChildren.
                    if (peqChartControlNode.setSeries(series)) {
                        peqChartControlNode.add(getPlotChildren(), item);
                        LOGGER.trace(String.format("Created new decoration %s for line %s", decoration, extraValue.getName()));
                    } else {
                        LOGGER.trace("Series {} marked as added", series);
                        seriesPendingDecoration.add(series);
                    }
                }
            } else {
                LOGGER.trace("Using existing decoration {} for line {}", decoration,
                        extraValue.getName());
            }
        }
    }
    
    private void decorateSeries(Series<Number, Number> series) {
        int frequencyItemIndex = findIndexOfFrequency(series.getData(), 0,
            series.getData().size() - 1);
        if (frequencyItemIndex != -1) {
            LOGGER.trace("Decorating series {}", series.getName());
            placeDecoration(series, frequencyItemIndex);
        }
    }
    
    @Override
    protected void dataItemAdded(
            Series<Number, Number> series,
            int itemIndex,
            Data<Number, Number> item) {
        // Item additions only add trace logging here; decoration is driven by series changes and
        // layout.
        super.dataItemAdded(series, itemIndex, item);
        LOGGER.trace(String.format("Data item added with x=%s, y=%s",
                item.getXValue().doubleValue(),
                item.getYValue().doubleValue()));
    }
    
    @Override
    protected void seriesChanged(ListChangeListener.Change<? extends Series> listener) {
        super.seriesChanged(listener);
        LOGGER.trace("listener.wasAdded()={}, listener.getAddedSize()={}",
                listener.wasAdded(), listener.getAddedSize());
        // Decorates only the newly added series, after AreaChart has handled the change itself.
        for (Series<Number, Number> series : listener.getAddedSubList()) {
            LOGGER.trace(String.format("Series %s added", series));
            decorateSeries(series);
        }
    }
    
    @Override
    protected void seriesAdded(Series<Number, Number> series, int seriesIndex) {
        super.seriesAdded(series, seriesIndex);
        LOGGER.trace(String.format("Series added to %s at index %s: %s", this, seriesIndex,
                series));
    }
    
    @Override
    protected void seriesRemoved(Series<Number, Number> series) {
        super.seriesRemoved(series);
        LOGGER.trace(String.format("Series removed from %s: %s", this, series));
    }
    
    @Override
    protected void layoutPlotChildren() {
        super.layoutPlotChildren();
        // Shading runs after the base layout has rebuilt the fill paths, so the base layout does
        // not undo these edits in this pass.
        areaChartShadingStrategy.adjustShadingParameters(this);
        LOGGER.trace("Laying out PlotChildren on {}. seriesPendingDecoration.size()={}",
                this, seriesPendingDecoration.size());
        // Retries series whose control node refused the binding during an earlier attempt.
        for (Series<Number, Number> series : seriesPendingDecoration) {
            decorateSeries(series);
        }
        seriesPendingDecoration.clear();
    }
    
}
