/*
 * Gives typed access to a FIR_HIGH_SHELF LineaFilter: an enabled flag, a frequency and a gain.
 * Each is written to and read from the base by its LineaFilterParameter key, with no state in this
 * class.
 */
package com.evberen.common.model.filters.mandolin.todo;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class FIRHighShelfFilter extends LineaFilter {

    public FIRHighShelfFilter(final long id) {
        super(id, LineaFilterType.FIR_HIGH_SHELF);
    }

    /**
     * This uses the same ENABLED key as FIRFilter, so code that works through the base can toggle
     * either filter.
     */
    public void setEnabled(boolean enabled) {
        setValue(LineaFilterParameter.ENABLED, enabled);
    }

    public boolean isEnabled() {
        return getValue(LineaFilterParameter.ENABLED);
    }

    public void setFrequency(double frequency) {
        setValue(LineaFilterParameter.FREQUENCY, frequency);
    }

    public double getFrequency() {
        return getValue(LineaFilterParameter.FREQUENCY);
    }

    public void setGain(double gain) {
        setValue(LineaFilterParameter.GAIN, gain);
    }

    public double getGain() {
        return getValue(LineaFilterParameter.GAIN);
    }
}
