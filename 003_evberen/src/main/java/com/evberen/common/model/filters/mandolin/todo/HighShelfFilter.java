/*
 * Gives typed access to a HIGH_SHELF LineaFilter, with frequency, slope and gain, each stored on
 * the base under its own LineaFilterParameter key.
 */
package com.evberen.common.model.filters.mandolin.todo;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class HighShelfFilter extends LineaFilter {

    public HighShelfFilter(final long id) {
        super(id, LineaFilterType.HIGH_SHELF);
    }

    public void setFrequency(double frequency) {
        setValue(LineaFilterParameter.FREQUENCY, frequency);
    }

    public double getFrequency() {
        return getValue(LineaFilterParameter.FREQUENCY);
    }

    /**
     * Shelf filters take a numeric slope, whereas the pass filters take a LineaFilterShape under
     * SHAPE.
     */
    public void setSlope(double slope) {
        setValue(LineaFilterParameter.SLOPE, slope);
    }

    public double getSlope() {
        return getValue(LineaFilterParameter.SLOPE);
    }

    public void setGain(double gain) {
        setValue(LineaFilterParameter.GAIN, gain);
    }

    public double getGain() {
        return getValue(LineaFilterParameter.GAIN);
    }

}
