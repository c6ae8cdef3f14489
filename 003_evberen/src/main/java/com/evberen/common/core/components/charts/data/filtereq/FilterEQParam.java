package com.evberen.common.core.components.charts.data.filtereq;

import com.evberen.common.model.filters.base.FilterParameter;
import com.evberen.common.model.range.Range;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * One editable parameter of a filter shown in the filter EQ: the parameter, its value range and
 * its current value. The name is the parameter's name (e.g. "Frequency", "Gain", "Q").
 */
public class FilterEQParam
{
    private final FilterParameter parameter;

    private final Range<?> range;

    /**
     * Observable so views can follow edits. It is held as Object because the value's type depends
     * on the parameter.
     */
    private final ObjectProperty<Object> currentValue = new SimpleObjectProperty<>();

    /**
     * The parameter must not be null, since getName and toString read it. The value may be null.
     */
    public FilterEQParam(final FilterParameter parameter, final Range<?> range, final Object currentValue)
    {
        this.parameter = parameter;
        this.range = range;
        this.currentValue.set(currentValue);
    }

    public String getName()
    {
        return parameter.getName();
    }

    public FilterParameter getParameter()
    {
        return parameter;
    }

    public Range<?> getRange()
    {
        return range;
    }

    public ObjectProperty<Object> currentValueProperty()
    {
        return currentValue;
    }

    public Object getCurrentValue()
    {
        return currentValue.get();
    }

    public void setCurrentValue(final Object value)
    {
        currentValue.set(value);
    }

    @Override
    public String toString()
    {
        // For example "Gain=3.0". The extra value's toString lists its parameters this way.
        return getName() + "=" + getCurrentValue();
    }
}
