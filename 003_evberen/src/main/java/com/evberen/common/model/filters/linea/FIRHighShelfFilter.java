/*
 * Linea FIR high-shelf filter with an enabled flag, a frequency and a gain, each stored under its
 * LineaFilterParameter key in the inherited value map.
 */
package com.evberen.common.model.filters.linea;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class FIRHighShelfFilter extends LineaFilter {
    public FIRHighShelfFilter(long id) {
        super(id, LineaFilterType.FIR_HIGH_SHELF);
    }

    public void setEnabled(boolean enabled) {
        setValue(LineaFilterParameter.ENABLED, enabled);
    }

    public boolean isEnabled() {
        // Each getter throws MissingFilterParameterException while its parameter is unset; a
        // boolean getter on an unset flag does not default to false.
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
