/*
 * PEQ filter holding a MandolinPeqFilterType plus gain, frequency and Q under their own parameters
 * in the inherited store. Each setter boxes its argument, and the paired getter casts it back.
 */
package com.evberen.common.model.filters.mandolin;

import com.evberen.common.model.filters.mandolin.base.MandolinFilter;
import com.evberen.common.model.filters.mandolin.base.MandolinFilterParameter;
import com.evberen.common.model.filters.mandolin.base.MandolinFilterType;
import com.evberen.common.model.filters.mandolin.base.MandolinPeqFilterType;

public class PeqFilter extends MandolinFilter {

    public PeqFilter(long id) {
        super(id, MandolinFilterType.PEQ);
    }

    public void setPeqType(MandolinPeqFilterType type) {
        setValue(MandolinFilterParameter.PEQ_TYPE, type);
    }

    /**
     * The cast expects a MandolinPeqFilterType under PEQ_TYPE, as setPeqType stores it.
     */
    public MandolinPeqFilterType getPeqType() {
        return (MandolinPeqFilterType)getValue(MandolinFilterParameter.PEQ_TYPE);
    }

    public void setGain(double gain) {
        setValue(MandolinFilterParameter.GAIN, gain);
    }

    public double getGain() {
        return (double)getValue(MandolinFilterParameter.GAIN);
    }

    public void setFrequency(double frequency) {
        setValue(MandolinFilterParameter.FREQUENCY, frequency);
    }

    public double getFrequency() {
        return (double)getValue(MandolinFilterParameter.FREQUENCY);
    }

    public void setQ(double q) {
        setValue(MandolinFilterParameter.Q, q);
    }

    /**
     * Like the other numeric getters, the cast unboxes through Double and expects the value that
     * setQ stores.
     */
    public double getQ() {
        return (double)getValue(MandolinFilterParameter.Q);
    }
}
