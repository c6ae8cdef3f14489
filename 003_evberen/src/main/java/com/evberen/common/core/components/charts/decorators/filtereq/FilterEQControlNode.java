package com.evberen.common.core.components.charts.decorators.filtereq;

import com.evberen.common.core.components.charts.data.filtereq.FilterEQParam;
import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamsExtraValue;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.range.BoundedIntervalRange;

import java.util.StringJoiner;

import javafx.animation.ScaleTransition;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

/**
 * The handle of a filter on the filter EQ chart, shown at the filter's frequency on its curve.
 * Dragging it sideways changes the frequency and, for filters with a gain, dragging it up or down
 * changes the gain (within the parameters' ranges). Its tooltip lists the filter's parameters.
 */
public class FilterEQControlNode extends StackPane
{
    private static final double RADIUS = 6;

    private final FilterEQParamsExtraValue extraValue;

    /**
     * The radius is 6 px, and highlight makes it 9 px.
     */
    private final Circle handle = new Circle(RADIUS);

    private final Tooltip tooltip = new Tooltip();

    private Series<Number, Number> series;

    /**
     * True from a mouse press on the node until the release.
     */
    private boolean dragInProgress;

    public FilterEQControlNode(final FilterEQParamsExtraValue extraValue)
    {
        this.extraValue = extraValue;
        getStyleClass().add("filter-eq-control-node");
        // White until a colour is known; add() sets the fill again once the extra value has one.
        handle.setFill(extraValue.getColor() != null ? extraValue.getColor() : Color.WHITE);
        handle.setStroke(Color.BLACK);
        getChildren().add(handle);
        setCursor(Cursor.HAND);
        Tooltip.install(this, tooltip);
        updateTooltip();

        addEventHandler(MouseEvent.MOUSE_PRESSED, e -> dragInProgress = true);
        addEventHandler(MouseEvent.MOUSE_DRAGGED, this::drag);
        addEventHandler(MouseEvent.MOUSE_RELEASED, e -> dragInProgress = false);
    }

    /**
     * Takes the series whose chart the node is drawn on; false when the series is not on a chart
     * yet.
     */
    public boolean setSeries(final Series<Number, Number> series)
    {
        // Without a chart there are no axes to turn a pointer position into values, so the series
        // is not kept.
        if (series == null || series.getChart() == null)
            return false;
        this.series = series;
        return true;
    }

    /**
     * Adds the node to the plot as the symbol of the given point, so the chart places it there.
     */
    public void add(final ObservableList<Node> plotChildren, final Data<Number, Number> item)
    {
        // Becoming the point's node lets the chart lay it out at the point's position.
        item.setNode(this);
        // A Parent throws when the same child is added twice, so the node is added only when it is
        // absent.
        if (!plotChildren.contains(this))
            plotChildren.add(this);
        if (extraValue.getColor() != null)
            handle.setFill(extraValue.getColor());
    }

    public void remove(final ObservableList<Node> plotChildren)
    {
        plotChildren.remove(this);
    }

    public boolean isDragInProgress()
    {
        return dragInProgress;
    }

    public void highlight(final boolean highlight)
    {
        handle.setStrokeWidth(highlight ? 3 : 1);
        // With RADIUS 6, the highlighted radius is 6 × 1.5 = 9.
        handle.setRadius(highlight ? RADIUS * 1.5 : RADIUS);
    }

    /**
     * A short pulse to draw the eye to the node.
     */
    public void animate()
    {
        // Scales to 1.6× over 150 ms and then back. Two auto-reversed cycles take 300 ms in all
        // and end at the normal size.
        final ScaleTransition pulse = new ScaleTransition(Duration.millis(150), this);
        pulse.setToX(1.6);
        pulse.setToY(1.6);
        pulse.setAutoReverse(true);
        pulse.setCycleCount(2);
        pulse.play();
    }

    public void updateTooltip()
    {
        final StringJoiner text = new StringJoiner("\n");
        text.add(extraValue.getName());
        // Lists values in the parameter map's iteration order.
        extraValue.getParams().values().forEach(p -> text.add(p.getName() + ": " + p.getCurrentValue()));
        tooltip.setText(text.toString());
    }

    private void drag(final MouseEvent event)
    {
        // Drags are ignored until setSeries accepted a charted series and the node has been added
        // to the plot.
        if (series == null || series.getChart() == null || getParent() == null)
            return;
        final XYChart<Number, Number> chart = series.getChart();
        // Event coordinates are local to the node. They are turned into the parent's coordinates
        // before being read as axis display positions.
        final Point2D position = localToParent(event.getX(), event.getY());
        setParam(LineaFilterParameter.FREQUENCY.getName(), valueAt(chart.getXAxis(), position.getX()));
        // Filters without a GAIN parameter ignore vertical movement, because setParam finds no
        // entry.
        setParam(LineaFilterParameter.GAIN.getName(), valueAt(chart.getYAxis(), position.getY()));
        event.consume();
    }

    private static double valueAt(final Axis<Number> axis, final double displayPosition)
    {
        return axis.getValueForDisplay(displayPosition).doubleValue();
    }

    /**
     * Sets the parameter (if the filter has it) to the value, kept within its range; the entry is
     * put back into the parameter map so the change is seen.
     */
    private void setParam(final String name, final double value)
    {
        final FilterEQParam param = extraValue.getParams().get(name);
        if (param == null)
            return;
        double clamped = value;
        if (param.getRange() instanceof BoundedIntervalRange<?> range)
            clamped = Math.max(range.getMinValue().doubleValue(), Math.min(range.getMaxValue().doubleValue(), value));
        param.setCurrentValue(clamped);
        // Putting back the same object alone would fire no map change, since the value is equal.
        // The remove and put make listeners hear of the new value.
        extraValue.getParams().remove(name);
        extraValue.getParams().put(name, param);
    }
}
