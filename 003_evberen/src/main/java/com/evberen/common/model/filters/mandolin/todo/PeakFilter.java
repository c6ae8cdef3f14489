/*
 * Gives typed access to a PEAK LineaFilter: a centre frequency, a bandwidth and a gain. Each is
 * written to the base by its setter and read back under the same LineaFilterParameter key.
 */
package com.evberen.common.model.filters.mandolin.todo;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class PeakFilter extends LineaFilter {

    public PeakFilter(final long id) {
        super(id, LineaFilterType.PEAK);
    }

    public void setFrequency(double frequency) {
        setValue(LineaFilterParameter.FREQUENCY, frequency);
    }

    public double getFrequency() {
        return getValue(LineaFilterParameter.FREQUENCY);
    }

    /**
     * The peak width is stored under BANDWIDTH; this filter has no slope or shape setting.
     */
    public void setBandwidth(double bandwidth) {
        setValue(LineaFilterParameter.BANDWIDTH, bandwidth);
    }

    public double getBandwidth() {
        return getValue(LineaFilterParameter.BANDWIDTH);
    }

    public void setGain(double gain) {
        setValue(LineaFilterParameter.GAIN, gain);
    }

    public double getGain() {
        return getValue(LineaFilterParameter.GAIN);
    }


}
