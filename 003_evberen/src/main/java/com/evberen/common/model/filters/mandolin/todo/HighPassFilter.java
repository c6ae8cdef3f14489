/*
 * Gives typed access to a HIGH_PASS LineaFilter, holding a shape and a cutoff frequency. Each
 * getter reads back the key its setter writes on the base.
 */
package com.evberen.common.model.filters.mandolin.todo;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterShape;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class HighPassFilter extends LineaFilter {

    public HighPassFilter(final long id) {
        super(id, LineaFilterType.HIGH_PASS);
    }

    /**
     * The shape is a LineaFilterShape object, not a number, so getShape returns whatever object
     * was last stored.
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
