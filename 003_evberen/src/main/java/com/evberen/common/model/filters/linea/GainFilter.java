/*
 * Linea gain filter exposing a gain value and a hide-gain flag over the inherited parameter map.
 */
package com.evberen.common.model.filters.linea;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class GainFilter extends LineaFilter {
    public GainFilter(long id) {
        super(id, LineaFilterType.GAIN);
    }

    public void setGain(double gain) {
        // The double is boxed and stored; setValue notifies under GAIN's model property with the
        // previous value, or with null on the first set.
        setValue(LineaFilterParameter.GAIN, gain);
    }

    public double getGain() {
        return getValue(LineaFilterParameter.GAIN);
    }

    public void setHideGain(boolean hideGain) {
        setValue(LineaFilterParameter.HIDE_GAIN, hideGain);
    }

    public boolean isHideGain() {
        return getValue(LineaFilterParameter.HIDE_GAIN);
    }
}
