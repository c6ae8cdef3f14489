/*
 * Linea low-pass filter with shape, frequency and their hide flags, stored as parameters in the
 * inherited value map.
 */
package com.evberen.common.model.filters.linea;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterShape;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class LowPassFilter extends LineaFilter {
    public LowPassFilter(long id) {
        super(id, LineaFilterType.LOW_PASS);
    }

        /**
         * The shape is stored as the given LineaFilterShape object, and getShape casts it back.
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
        // Throws MissingFilterParameterException until a frequency is set; unlike HighPassFilter,
        // this class has no out-of-circuit test.
        return getValue(LineaFilterParameter.FREQUENCY);
    }

    public void setHideShape(boolean hideShape) {
        setValue(LineaFilterParameter.HIDE_SHAPE, hideShape);
    }

    public boolean isHideShape() {
        // Hide flags are separate parameters and must be set before their getters are called.
        return getValue(LineaFilterParameter.HIDE_SHAPE);
    }

    public void setHideFrequency(boolean hideFrequency) {
        setValue(LineaFilterParameter.HIDE_FREQUENCY, hideFrequency);
    }

    public boolean isHideFrequency() {
        return getValue(LineaFilterParameter.HIDE_FREQUENCY);
    }
}
