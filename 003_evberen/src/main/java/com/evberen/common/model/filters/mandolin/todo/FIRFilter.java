/*
 * Gives typed access to a LineaFilter of type FIR. Each setter stores its argument in the base
 * under a LineaFilterParameter key, and the matching getter reads that same key back, so the class
 * keeps no fields of its own. The coefficients are kept as a float array, next to a separate
 * length and a LineaFIRSampleRate.
 */
package com.evberen.common.model.filters.mandolin.todo;

import com.evberen.common.model.filters.linea.base.LineaFIRSampleRate;
import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class FIRFilter extends LineaFilter {

    /**
     * A tap limit of 1200 held as a public constant; the setters below store values without
     * consulting it.
     */
    public static final int TAPS_MAX_LENGTH = 1200;

    public FIRFilter(final long id) {
        super(id, LineaFilterType.FIR);
    }

    public void setEnabled(boolean enabled) {
        setValue(LineaFilterParameter.ENABLED, enabled);
    }

    public boolean isEnabled() {
        return getValue(LineaFilterParameter.ENABLED);
    }

    public void setCoefficients(float[] coefficients) {
        setValue(LineaFilterParameter.COEFFICIENTS, coefficients);
    }

    public float[] getCoefficients() {
        return getValue(LineaFilterParameter.COEFFICIENTS);
    }

    /**
     * The length is stored apart from the coefficient array, so the two agree only if callers set
     * both.
     */
    public void setLength(int length) {
        setValue(LineaFilterParameter.LENGTH, length);
    }

    public int getLength() {
        return getValue(LineaFilterParameter.LENGTH);
    }

    public void setSampleRate(LineaFIRSampleRate sampleRate) {
        setValue(LineaFilterParameter.SAMPLE_RATE, sampleRate);
    }

    public LineaFIRSampleRate getSampleRate() {
        return getValue(LineaFilterParameter.SAMPLE_RATE);
    }
}
