/*
 * Linea delay filter exposing its time and a hide-time flag as typed accessors over the generic
 * Filter value map.
 */
package com.evberen.common.model.filters.linea;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class DelayFilter extends LineaFilter {
    public DelayFilter(long id) {
        super(id, LineaFilterType.DELAY);
    }

    public void setTime(double time) {
        setValue(LineaFilterParameter.TIME, time);
    }

    public double getTime() {
        // Throws MissingFilterParameterException if no time was set; the double is unboxed from
        // the stored Double.
        return getValue(LineaFilterParameter.TIME);
    }

    public void setHideTime(boolean hideTime) {
        setValue(LineaFilterParameter.HIDE_TIME, hideTime);
    }

    public boolean isHideTime() {
        return getValue(LineaFilterParameter.HIDE_TIME);
    }
}
