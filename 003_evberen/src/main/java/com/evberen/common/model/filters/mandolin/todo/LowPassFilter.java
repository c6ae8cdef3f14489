/*
 * Gives typed access to a LOW_PASS LineaFilter, holding a shape and a cutoff frequency. Each
 * getter reads back the key its setter writes on the base.
 */
package com.evberen.common.model.filters.mandolin.todo;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterShape;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class LowPassFilter extends LineaFilter {

    public LowPassFilter(final long id) {
        super(id, LineaFilterType.LOW_PASS);
    }

    /**
     * The shape is an object value; the frequency below is a double.
     */
    public void setShape(LineaFilterShape shape) {
        setValue(LineaFilterParameter.SHAPE, shape);
    }

    public LineaFilterShape getShape() {
        return getValue(LineaFilterParameter.SHAPE);
    }

    public void setFrequency(double frequency) {
        setValue(LineaFilterParameter.FREQUENCY, frequency);
    }

    public double getFrequency() {
        return getValue(LineaFilterParameter.FREQUENCY);
    }
}
