/*
 * Linea low-shelf filter holding frequency, slope and gain, each with its own hide flag, as
 * parameters in the inherited value map.
 */
package com.evberen.common.model.filters.linea;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class LowShelfFilter extends LineaFilter {
    public LowShelfFilter(long id) {
        super(id, LineaFilterType.LOW_SHELF);
    }

    public void setFrequency(double frequency) {
        // Each setter boxes the double and notifies under the parameter's model property, passing
        // the previous value or null.
        setValue(LineaFilterParameter.FREQUENCY, frequency);
    }

    public double getFrequency() {
        return getValue(LineaFilterParameter.FREQUENCY);
    }

    public void setSlope(double slope) {
        setValue(LineaFilterParameter.SLOPE, slope);
    }

    public double getSlope() {
        // Getters throw MissingFilterParameterException while their parameter is unset.
        return getValue(LineaFilterParameter.SLOPE);
    }

    public void setGain(double gain) {
        setValue(LineaFilterParameter.GAIN, gain);
    }

    public double getGain() {
        return getValue(LineaFilterParameter.GAIN);
    }

    public void setHideFrequency(boolean hideFrequency) {
        // Hide flags are independent parameters: setting one leaves the value it names untouched,
        // and reading an unset one throws rather than defaulting to false.
        setValue(LineaFilterParameter.HIDE_FREQUENCY, hideFrequency);
    }

    public boolean isHideFrequency() {
        return getValue(LineaFilterParameter.HIDE_FREQUENCY);
    }

    public void setHideSlope(boolean hideSlope) {
        setValue(LineaFilterParameter.HIDE_SLOPE, hideSlope);
    }

    public boolean isHideSlope() {
        return getValue(LineaFilterParameter.HIDE_SLOPE);
    }

    public void setHideGain(boolean hideGain) {
        setValue(LineaFilterParameter.HIDE_GAIN, hideGain);
    }

    public boolean isHideGain() {
        return getValue(LineaFilterParameter.HIDE_GAIN);
    }
}
