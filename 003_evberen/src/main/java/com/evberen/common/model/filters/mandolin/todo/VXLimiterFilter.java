/*
 * Gives typed access to a VXLIMITER LineaFilter in three groups. The VX group holds an activation
 * flag, a threshold, an overshoot, a frequency, and a high threshold and high overshoot. The TMAX
 * group holds a threshold, an attack and a release. The XMAX group holds a threshold, a frequency
 * and a minimum frequency. Each setter writes one LineaFilterParameter key on the base and its
 * getter reads the same key, so the class keeps no fields and the pairs may be called in any
 * order.
 */
package com.evberen.common.model.filters.mandolin.todo;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class VXLimiterFilter extends LineaFilter {


    public VXLimiterFilter(final long id) {
        super(id, LineaFilterType.VXLIMITER);
    }

    /**
     * Only the VX group has an on/off flag; the TMAX and XMAX setters store their values whatever
     * this flag holds.
     */
    public void setVxActivated(boolean enabled) {
        setValue(LineaFilterParameter.VX_ACTIVATED, enabled);
    }

    public boolean isVxActivated() {
        return getValue(LineaFilterParameter.VX_ACTIVATED);
    }

    public void setVxThreshold(double threshold) {
        setValue(LineaFilterParameter.VX_THRESHOLD, threshold);
    }

    public double getVxThreshold() {
        return getValue(LineaFilterParameter.VX_THRESHOLD);
    }

    public void setVxOvershoot(double overshoot) {
        setValue(LineaFilterParameter.VX_OVERSHOOT, overshoot);
    }

    public double getVxOvershoot() {
        return getValue(LineaFilterParameter.VX_OVERSHOOT);
    }

    public void setVxFrequency(double freq) {
        setValue(LineaFilterParameter.VX_FREQUENCY, freq);
    }

    public double getVxFrequency() {
        return getValue(LineaFilterParameter.VX_FREQUENCY);
    }

    /**
     * The high variants use their own keys, so setting VX_THRESHOLD leaves VX_THRESHOLD_HIGH
     * unchanged, and the reverse.
     */
    public void setVxThresholdHigh(double threshold) {
        setValue(LineaFilterParameter.VX_THRESHOLD_HIGH, threshold);
    }

    public double getVxThresholdHigh() {
        return getValue(LineaFilterParameter.VX_THRESHOLD_HIGH);
    }

    public void setVxOvershootHigh(double overshoot) {
        setValue(LineaFilterParameter.VX_OVERSHOOT_HIGH, overshoot);
    }

    public double getVxOvershootHigh() {
        return getValue(LineaFilterParameter.VX_OVERSHOOT_HIGH);
    }

    public void setTmaxThreshold(double threshold) {
        setValue(LineaFilterParameter.TMAX_THRESHOLD, threshold);
    }

    public double getTmaxThreshold() {
        return getValue(LineaFilterParameter.TMAX_THRESHOLD);
    }

    /**
     * The attack and release are separate keys and can be set in either order.
     */
    public void setTmaxAttack(double attack) {
        setValue(LineaFilterParameter.TMAX_ATTACK, attack);
    }

    public double getTmaxAttack() {
        return getValue(LineaFilterParameter.TMAX_ATTACK);
    }

    public void setTmaxRelease(double release) {
        setValue(LineaFilterParameter.TMAX_RELEASE, release);
    }

    public double getTmaxRelease() {
        return getValue(LineaFilterParameter.TMAX_RELEASE);
    }

    public void setXmaxThreshold(double threshold) {
        setValue(LineaFilterParameter.XMAX_THRESHOLD, threshold);
    }

    public double getXmaxThreshold() {
        return getValue(LineaFilterParameter.XMAX_THRESHOLD);
    }

    public void setXmaxFrequency(double freq) {
        setValue(LineaFilterParameter.XMAX_FREQUENCY, freq);
    }

    public double getXmaxFrequency() {
        return getValue(LineaFilterParameter.XMAX_FREQUENCY);
    }

    /**
     * The minimum frequency has its own key and is stored as given, apart from the value
     * getXmaxFrequency returns.
     */
    public void setXmaxMinFrequency(double minFreq) {
        setValue(LineaFilterParameter.XMAX_MIN_FREQUENCY, minFreq);
    }

    public double getXmaxMinFrequency() {
        return getValue(LineaFilterParameter.XMAX_MIN_FREQUENCY);
    }
    
    
}
