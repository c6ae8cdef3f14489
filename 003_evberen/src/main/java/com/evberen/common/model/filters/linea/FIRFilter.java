/*
 * Linea FIR filter whose enabled flag, coefficients, length and sample rate live in the inherited
 * parameter map. Each is written through setValue, which notifies listeners, and read back through
 * getValue's unchecked cast.
 */
package com.evberen.common.model.filters.linea;

import com.evberen.common.model.filters.linea.base.LineaFIRSampleRate;
import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class FIRFilter extends LineaFilter {
    public static final int TAPS_MAX_LENGTH = 1200;
    public FIRFilter(long id) {
        super(id, LineaFilterType.FIR);
    }

    public void setEnabled(boolean enabled) {
        setValue(LineaFilterParameter.ENABLED, enabled);
    }

    public boolean isEnabled() {
        return getValue(LineaFilterParameter.ENABLED);
    }

    public void setCoefficients(float[] coefficients) {
        // The array itself is stored, so later writes into it, or into the array getCoefficients
        // returns, change the filter without any notification.
        setValue(LineaFilterParameter.COEFFICIENTS, coefficients);
    }

    public float[] getCoefficients() {
        return getValue(LineaFilterParameter.COEFFICIENTS);
    }

    public void setLength(int length) {
        setValue(LineaFilterParameter.LENGTH, length);
    }

    public int getLength() {
        // Throws MissingFilterParameterException until setLength has been called.
        return getValue(LineaFilterParameter.LENGTH);
    }

    public void setSampleRate(LineaFIRSampleRate sampleRate) {
        setValue(LineaFilterParameter.SAMPLE_RATE, sampleRate);
    }

    public LineaFIRSampleRate getSampleRate() {
        return getValue(LineaFilterParameter.SAMPLE_RATE);
    }
}
