/*
 * Linea high-pass filter with shape, frequency and hide flags. It also tests for an out-of-circuit
 * setting, meaning a frequency at or below OUT_OF_CIRCUIT_FREQUENCY.
 */
package com.evberen.common.model.filters.linea;

import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterShape;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class HighPassFilter extends LineaFilter {
    public static final double OUT_OF_CIRCUIT_FREQUENCY = 20d;

    public HighPassFilter(long id) {
        super(id, LineaFilterType.HIGH_PASS);
    }

    public boolean isOutOfCircuit() {
        // hasValue is checked first, so an unset frequency yields false instead of the exception
        // getFrequency would throw. A frequency of 20.0 or 15 counts as out of circuit; 20.5 does
        // not.
        return hasValue(LineaFilterParameter.FREQUENCY) &&
                getFrequency() <= OUT_OF_CIRCUIT_FREQUENCY;
    }

    public static boolean isOutOfCircuitHighPass(Filter filter) {
        // Static helper for any Filter: false for null and for filters of other classes.
        return (filter instanceof HighPassFilter) &&
                ((HighPassFilter)filter).isOutOfCircuit();
    }

    public void setShape(LineaFilterShape shape) {
        setValue(LineaFilterParameter.SHAPE, shape);
    }

    public LineaFilterShape getShape() {
        // Throws MissingFilterParameterException until a shape is set.
        return getValue(LineaFilterParameter.SHAPE);
    }

    public void setFrequency(double frequency) {
        setValue(LineaFilterParameter.FREQUENCY, frequency);
    }

    public double getFrequency() {
        return getValue(LineaFilterParameter.FREQUENCY);
    }

    public void setHideShape(boolean hideShape) {
        setValue(LineaFilterParameter.HIDE_SHAPE, hideShape);
    }

    public boolean isHideShape() {
        return getValue(LineaFilterParameter.HIDE_SHAPE);
    }

    public void setHideFrequency(boolean hideFrequency) {
        setValue(LineaFilterParameter.HIDE_FREQUENCY, hideFrequency);
    }

    public boolean isHideFrequency() {
        return getValue(LineaFilterParameter.HIDE_FREQUENCY);
    }
}
