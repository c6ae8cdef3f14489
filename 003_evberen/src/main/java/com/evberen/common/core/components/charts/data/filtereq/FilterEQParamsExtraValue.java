/*
 * Carries, for each filter EQ curve, the data that the chart and its control node need beyond the
 * plotted points. The name and the filter are fixed at construction. The parameter map is
 * observable, so listeners see parameters being added, replaced or removed. The other fields are
 * plain mutable settings with no listeners, filled in after construction. A null filter marks the
 * total curve, for which getType also answers null.
 */
package com.evberen.common.core.components.charts.data.filtereq;

import com.evberen.common.core.config.types.charts.data.ChartDataExtraValue;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterType;
import com.evberen.common.model.filters.linea.base.LineaFilterShape;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.scene.Node;
import javafx.scene.paint.Color;

/**
 * What a filter EQ curve carries on its points: the filter (null for the total curve), its
 * editable parameters by name, the main settings used to place and describe its control node,
 * and its colour, fill and control node.
 */
public class FilterEQParamsExtraValue implements ChartDataExtraValue
{
    private final String name;

    private final Filter filter;

    /**
     * Keyed by parameter name. It is an observable hash map, so iteration order, as in toString,
     * need not follow insertion order.
     */
    private final ObservableMap<String, FilterEQParam> params = FXCollections.observableHashMap();

    private Color color;

    private boolean opaque = true;

    /**
     * The control node placed on the curve; null until it is set.
     */
    private Node decoration;

    /**
     * The main settings are boxed and stay null until set, so callers must check them before
     * unboxing.
     */
    private Double frequency;

    private Double gain;

    private Double q;

    private Double bandwidth;

    private Double slope;

    private LineaFilterShape shape;

    /**
     * A Boolean rather than a boolean, so it is null until setBypass is called.
     */
    private Boolean bypass;

    public FilterEQParamsExtraValue(final String name, final Filter filter)
    {
        this.name = name;
        this.filter = filter;
    }

    public String getName()
    {
        return name;
    }

    public Filter getFilter()
    {
        return filter;
    }

    /**
     * The type of the filter, or null for the total curve.
     */
    public FilterType getType()
    {
        return filter == null ? null : filter.getType();
    }

    public ObservableMap<String, FilterEQParam> getParams()
    {
        return params;
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(final Color color)
    {
        this.color = color;
    }

    public boolean isOpaque()
    {
        return opaque;
    }

    public void setOpaque(final boolean opaque)
    {
        this.opaque = opaque;
    }

    public Node getDecoration()
    {
        return decoration;
    }

    public void setDecoration(final Node decoration)
    {
        this.decoration = decoration;
    }

    public Double getFrequency()
    {
        return frequency;
    }

    public void setFrequency(final Double frequency)
    {
        this.frequency = frequency;
    }

    public Double getGain()
    {
        return gain;
    }

    public void setGain(final Double gain)
    {
        this.gain = gain;
    }

    public Double getQ()
    {
        return q;
    }

    public void setQ(final Double q)
    {
        this.q = q;
    }

    public Double getBandwidth()
    {
        return bandwidth;
    }

    public void setBandwidth(final Double bandwidth)
    {
        this.bandwidth = bandwidth;
    }

    public Double getSlope()
    {
        return slope;
    }

    public void setSlope(final Double slope)
    {
        this.slope = slope;
    }

    public LineaFilterShape getShape()
    {
        return shape;
    }

    public void setShape(final LineaFilterShape shape)
    {
        this.shape = shape;
    }

    public Boolean getBypass()
    {
        return bypass;
    }

    public void setBypass(final Boolean bypass)
    {
        this.bypass = bypass;
    }

    @Override
    public String toString()
    {
        // Lists only the parameter values, each shown as name=value by FilterEQParam.toString; the
        // colour and the main settings are left out.
        return "FilterEQParamsExtraValue [name=" + name + ", params=" + params.values() + "]";
    }
}
