package com.evberen.common.model.filters.linea;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

/**
 * A peak (PEQ) filter model class.
 * The filter represents a PEQ band.
 *
 */
public class PeakFilter extends LineaFilter {

    /**
     * Sentinel gain that marks the band as all-pass; type and gain are kept in step through this
     * exact value.
     */
    private static final double ALL_PASS_GAIN = -15.2;

    /**
     * Instantiates a new Peak filter.
     *
     * @param id        the id
     * @param isAllPass whether the filter starts as an all-pass filter
     */
    public PeakFilter(long id, boolean isAllPass) {
        // The type must be chosen before the gain is set so the listener is not yet attached when
        // the sentinel gain is written.
        super(id, isAllPass ? LineaFilterType.ALL_PASS : LineaFilterType.PEAK);
        if (isAllPass) {
            // Written before the listener exists, so no type change is triggered here; the type is
            // already ALL_PASS.
            setGain(ALL_PASS_GAIN);
        }

        // Keeps type and gain in sync: the all-pass type is marked by a fixed gain value.
        addListener(n -> {
            if (n.getPropertyName().equals(LineaFilterParameter.GAIN.getModelProperty())) {
                // Exact double comparison: only a gain of exactly -15.2 counts as all-pass, and a
                // value like -15.20001 makes the band PEAK.
                if (getGain() == ALL_PASS_GAIN) {
                    if (getType() != LineaFilterType.ALL_PASS) {
                        // Setting the type fires a "type" event; that branch then sees the gain
                        // already equals the sentinel and does nothing, so the loop ends.
                        setType(LineaFilterType.ALL_PASS);
                    }
                } else {
                    if (getType() != LineaFilterType.PEAK) {
                        setType(LineaFilterType.PEAK);
                    }
                }
            } else if (n.getPropertyName().equals("type")) {
                if (getType() == LineaFilterType.ALL_PASS) {
                    if (getGain() != ALL_PASS_GAIN) {
                        // Changing the gain re-enters the GAIN branch, which finds the type
                        // already ALL_PASS and stops.
                        setGain(ALL_PASS_GAIN);
                    }
                } else {
                    if (getGain() == ALL_PASS_GAIN) {
                        // Leaving all-pass resets a sentinel gain to 0.0 so the band is not
                        // flipped straight back to ALL_PASS.
                        setGain(0.0);
                    }
                }
            }
        });
    }

    /**
     * Sets frequency.
     *
     * @param frequency the frequency
     */
    public void setFrequency(double frequency) {
        setValue(LineaFilterParameter.FREQUENCY, frequency);
    }

    /**
     * Gets frequency.
     *
     * @return the frequency
     */
    public double getFrequency() {
        return (double) getValue(LineaFilterParameter.FREQUENCY);
    }

    /**
     * Sets bandwidth.
     *
     * @param bandwidth the bandwidth
     */
    public void setBandwidth(double bandwidth) {
        setValue(LineaFilterParameter.BANDWIDTH, bandwidth);
    }

    /**
     * Gets bandwidth.
     *
     * @return the bandwidth
     */
    public double getBandwidth() {
        return (double) getValue(LineaFilterParameter.BANDWIDTH);
    }

    /**
     * Sets gain.
     *
     * @param gain the gain
     */
    public void setGain(double gain) {
        setValue(LineaFilterParameter.GAIN, gain);
    }

    /**
     * Gets gain.
     *
     * @return the gain
     */
    public double getGain() {
        // Unboxing throws if GAIN holds null, which is possible for a PEAK band before any gain is
        // set.
        return (double) getValue(LineaFilterParameter.GAIN);
    }

    /**
     * Sets hide frequency.
     *
     * @param hideFrequency the hide frequency
     */
    public void setHideFrequency(boolean hideFrequency) {
        setValue(LineaFilterParameter.HIDE_FREQUENCY, hideFrequency);
    }

    /**
     * Is hide frequency boolean.
     *
     * @return the boolean
     */
    public boolean isHideFrequency() {
        return (boolean) getValue(LineaFilterParameter.HIDE_FREQUENCY);
    }

    /**
     * Sets hide bandwidth.
     *
     * @param hideBandwidth the hide bandwidth
     */
    public void setHideBandwidth(boolean hideBandwidth) {
        setValue(LineaFilterParameter.HIDE_BANDWIDTH, hideBandwidth);
    }

    /**
     * Is hide bandwidth boolean.
     *
     * @return the boolean
     */
    public boolean isHideBandwidth() {
        return (boolean) getValue(LineaFilterParameter.HIDE_BANDWIDTH);
    }

    /**
     * Sets hide gain.
     *
     * @param hideGain the hide gain
     */
    public void setHideGain(boolean hideGain) {
        setValue(LineaFilterParameter.HIDE_GAIN, hideGain);
    }

    /**
     * Is hide gain boolean.
     *
     * @return the boolean
     */
    public boolean isHideGain() {
        return (boolean) getValue(LineaFilterParameter.HIDE_GAIN);
    }
}
