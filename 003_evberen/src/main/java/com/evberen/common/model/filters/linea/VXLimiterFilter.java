package com.evberen.common.model.filters.linea;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

/**
 * A VX Limiter model class.
 * The filter represent VXLimiter settings.
 *
 */
public class VXLimiterFilter extends LineaFilter {
    /**
     * Instantiates a new Vx limiter filter.
     *
     * @param id the id
     */
    public VXLimiterFilter(long id) {
        // The type is fixed to VXLIMITER at construction and no method here changes it.
        super(id, LineaFilterType.VXLIMITER);
    }

    /**
     * Sets vx activated.
     *
     * @param vxActivated the vx activated
     */
    public void setVxActivated(boolean vxActivated) {
        // VX_ACTIVATED is stored on its own; setting it does not clear or change any VX, TMAX or
        // XMAX value.
        setValue(LineaFilterParameter.VX_ACTIVATED, vxActivated);
    }

    /**
     * Is vx activated boolean.
     *
     * @return the boolean
     */
    public boolean isVxActivated() {
        // Unboxing throws if VX_ACTIVATED was never set and the stored value is null.
        return (boolean) getValue(LineaFilterParameter.VX_ACTIVATED);
    }

    /**
     * Sets vx threshold.
     *
     * @param vxThreshold the vx threshold
     */
    public void setVxThreshold(double vxThreshold) {
        // VX_THRESHOLD and VX_THRESHOLD_VOLTS are separate entries; this class does not convert
        // one into the other, so both must be set when they should agree.
        setValue(LineaFilterParameter.VX_THRESHOLD, vxThreshold);
    }

    /**
     * Gets vx threshold.
     *
     * @return the vx threshold
     */
    public double getVxThreshold() {
        // The cast unboxes a Double, so an Integer or other type stored under this key throws a
        // ClassCastException.
        return (double) getValue(LineaFilterParameter.VX_THRESHOLD);
    }

    /**
     * Sets vx threshold volts.
     *
     * @param vxThresholdVolts the vx threshold volts
     */
    public void setVxThresholdVolts(double vxThresholdVolts) {
        // Stored independently of VX_THRESHOLD; writing one leaves the other at its previous
        // value.
        setValue(LineaFilterParameter.VX_THRESHOLD_VOLTS, vxThresholdVolts);
    }

    /**
     * Gets vx threshold volts.
     *
     * @return the vx threshold volts
     */
    public double getVxThresholdVolts() {
        return (double) getValue(LineaFilterParameter.VX_THRESHOLD_VOLTS);
    }

    /**
     * Sets vx overshoot.
     *
     * @param vxOvershoot the vx overshoot
     */
    public void setVxOvershoot(double vxOvershoot) {
        // No range check is made here; any double, including negative or NaN, is passed to
        // setValue.
        setValue(LineaFilterParameter.VX_OVERSHOOT, vxOvershoot);
    }

    /**
     * Gets vx overshoot.
     *
     * @return the vx overshoot
     */
    public double getVxOvershoot() {
        return (double) getValue(LineaFilterParameter.VX_OVERSHOOT);
    }

    /**
     * Sets vx frequency.
     *
     * @param vxFrequency the vx frequency
     */
    public void setVxFrequency(double vxFrequency) {
        setValue(LineaFilterParameter.VX_FREQUENCY, vxFrequency);
    }

    /**
     * Gets vx frequency.
     *
     * @return the vx frequency
     */
    public double getVxFrequency() {
        return (double) getValue(LineaFilterParameter.VX_FREQUENCY);
    }

    /**
     * Sets vx threshold high.
     *
     * @param vxThresholdHigh the vx threshold high
     */
    public void setVxThresholdHigh(double vxThresholdHigh) {
        // The high threshold is a separate entry from VX_THRESHOLD, and no ordering between the
        // two is enforced here.
        setValue(LineaFilterParameter.VX_THRESHOLD_HIGH, vxThresholdHigh);
    }

    /**
     * Gets vx threshold high.
     *
     * @return the vx threshold high
     */
    public double getVxThresholdHigh() {
        return (double) getValue(LineaFilterParameter.VX_THRESHOLD_HIGH);
    }

    /**
     * Sets vx overshoot high.
     *
     * @param vxOvershootHigh the vx overshoot high
     */
    public void setVxOvershootHigh(double vxOvershootHigh) {
        // Stored separately from VX_OVERSHOOT; each of the two values is set on its own.
        setValue(LineaFilterParameter.VX_OVERSHOOT_HIGH, vxOvershootHigh);
    }

    /**
     * Gets vx overshoot high.
     *
     * @return the vx overshoot high
     */
    public double getVxOvershootHigh() {
        return (double) getValue(LineaFilterParameter.VX_OVERSHOOT_HIGH);
    }

    /**
     * Sets tmax threshold.
     *
     * @param tmaxThreshold the tmax threshold
     */
    public void setTmaxThreshold(double tmaxThreshold) {
        // The TMAX values are set one at a time; each call is a separate setValue, so listeners
        // may see threshold, attack and release change in separate steps.
        setValue(LineaFilterParameter.TMAX_THRESHOLD, tmaxThreshold);
    }

    /**
     * Gets tmax threshold.
     *
     * @return the tmax threshold
     */
    public double getTmaxThreshold() {
        return (double) getValue(LineaFilterParameter.TMAX_THRESHOLD);
    }

    /**
     * Sets tmax attack.
     *
     * @param tmaxAttack the tmax attack
     */
    public void setTmaxAttack(double tmaxAttack) {
        // No unit or range is checked here; the value is stored exactly as given.
        setValue(LineaFilterParameter.TMAX_ATTACK, tmaxAttack);
    }

    /**
     * Gets tmax attack.
     *
     * @return the tmax attack
     */
    public double getTmaxAttack() {
        return (double) getValue(LineaFilterParameter.TMAX_ATTACK);
    }

    /**
     * Sets tmax release.
     *
     * @param tmaxRelease the tmax release
     */
    public void setTmaxRelease(double tmaxRelease) {
        setValue(LineaFilterParameter.TMAX_RELEASE, tmaxRelease);
    }

    /**
     * Gets tmax release.
     *
     * @return the tmax release
     */
    public double getTmaxRelease() {
        return (double) getValue(LineaFilterParameter.TMAX_RELEASE);
    }

    /**
     * Sets xmax threshold.
     *
     * @param xmaxThreshold the xmax threshold
     */
    public void setXmaxThreshold(double xmaxThreshold) {
        // The XMAX values are independent entries; setting one does not update the others.
        setValue(LineaFilterParameter.XMAX_THRESHOLD, xmaxThreshold);
    }

    /**
     * Gets xmax threshold.
     *
     * @return the xmax threshold
     */
    public double getXmaxThreshold() {
        return (double) getValue(LineaFilterParameter.XMAX_THRESHOLD);
    }

    /**
     * Sets xmax frequency.
     *
     * @param xmaxFrequency the xmax frequency
     */
    public void setXmaxFrequency(double xmaxFrequency) {
        setValue(LineaFilterParameter.XMAX_FREQUENCY, xmaxFrequency);
    }

    /**
     * Gets xmax frequency.
     *
     * @return the xmax frequency
     */
    public double getXmaxFrequency() {
        return (double) getValue(LineaFilterParameter.XMAX_FREQUENCY);
    }

    /**
     * Sets xmax min frequency.
     *
     * @param xmaxMinFrequency the xmax min frequency
     */
    public void setXmaxMinFrequency(double xmaxMinFrequency) {
        // No check that this minimum frequency is at or below XMAX_FREQUENCY; both are stored as
        // given.
        setValue(LineaFilterParameter.XMAX_MIN_FREQUENCY, xmaxMinFrequency);
    }

    /**
     * Gets xmax min frequency.
     *
     * @return the xmax min frequency
     */
    public double getXmaxMinFrequency() {
        return (double) getValue(LineaFilterParameter.XMAX_MIN_FREQUENCY);
    }

    /**
     * Sets hide vx activated.
     *
     * @param hideVxActivated the hide vx activated
     */
    public void setHideVxActivated(boolean hideVxActivated) {
        // Each hide flag is its own entry and does not change the value it refers to; hiding a
        // setting leaves that value in place.
        setValue(LineaFilterParameter.HIDE_VX_ACTIVATED, hideVxActivated);
    }

    /**
     * Is hide vx activated boolean.
     *
     * @return the boolean
     */
    public boolean isHideVxActivated() {
        // Every boolean getter here unboxes the stored value, so it throws if that flag was never
        // set and holds null.
        return (boolean) getValue(LineaFilterParameter.HIDE_VX_ACTIVATED);
    }

    /**
     * Sets hide vx threshold.
     *
     * @param hideVxThreshold the hide vx threshold
     */
    public void setHideVxThreshold(boolean hideVxThreshold) {
        setValue(LineaFilterParameter.HIDE_VX_THRESHOLD, hideVxThreshold);
    }

    /**
     * Is hide vx threshold boolean.
     *
     * @return the boolean
     */
    public boolean isHideVxThreshold() {
        return (boolean) getValue(LineaFilterParameter.HIDE_VX_THRESHOLD);
    }

    /**
     * Sets hide vx threshold volts.
     *
     * @param hideVxThresholdVolts the hide vx threshold volts
     */
    public void setHideVxThresholdVolts(boolean hideVxThresholdVolts) {
        // Hiding the volts threshold does not hide VX_THRESHOLD; each of the two has its own flag.
        setValue(LineaFilterParameter.HIDE_VX_THRESHOLD_VOLTS, hideVxThresholdVolts);
    }

    /**
     * Is hide vx threshold volts boolean.
     *
     * @return the boolean
     */
    public boolean isHideVxThresholdVolts() {
        return (boolean) getValue(LineaFilterParameter.HIDE_VX_THRESHOLD_VOLTS);
    }

    /**
     * Sets hide vx overshoot.
     *
     * @param hideVxOvershoot the hide vx overshoot
     */
    public void setHideVxOvershoot(boolean hideVxOvershoot) {
        setValue(LineaFilterParameter.HIDE_VX_OVERSHOOT, hideVxOvershoot);
    }

    /**
     * Is hide vx overshoot boolean.
     *
     * @return the boolean
     */
    public boolean isHideVxOvershoot() {
        return (boolean) getValue(LineaFilterParameter.HIDE_VX_OVERSHOOT);
    }

    /**
     * Sets hide vx frequency.
     *
     * @param hideVxFrequency the hide vx frequency
     */
    public void setHideVxFrequency(boolean hideVxFrequency) {
        setValue(LineaFilterParameter.HIDE_VX_FREQUENCY, hideVxFrequency);
    }

    /**
     * Is hide vx frequency boolean.
     *
     * @return the boolean
     */
    public boolean isHideVxFrequency() {
        return (boolean) getValue(LineaFilterParameter.HIDE_VX_FREQUENCY);
    }

    /**
     * Sets hide vx threshold high.
     *
     * @param hideVxThresholdHigh the hide vx threshold high
     */
    public void setHideVxThresholdHigh(boolean hideVxThresholdHigh) {
        setValue(LineaFilterParameter.HIDE_VX_THRESHOLD_HIGH, hideVxThresholdHigh);
    }

    /**
     * Is hide vx threshold high boolean.
     *
     * @return the boolean
     */
    public boolean isHideVxThresholdHigh() {
        return (boolean) getValue(LineaFilterParameter.HIDE_VX_THRESHOLD_HIGH);
    }

    /**
     * Sets hide vx overshoot high.
     *
     * @param hideVxOvershootHigh the hide vx overshoot high
     */
    public void setHideVxOvershootHigh(boolean hideVxOvershootHigh) {
        setValue(LineaFilterParameter.HIDE_VX_OVERSHOOT_HIGH, hideVxOvershootHigh);
    }

    /**
     * Is hide vx overshoot high boolean.
     *
     * @return the boolean
     */
    public boolean isHideVxOvershootHigh() {
        return (boolean) getValue(LineaFilterParameter.HIDE_VX_OVERSHOOT_HIGH);
    }

    /**
     * Sets hide tmax threshold.
     *
     * @param hideTmaxThreshold the hide tmax threshold
     */
    public void setHideTmaxThreshold(boolean hideTmaxThreshold) {
        // The TMAX hide flags are set one at a time, so hiding all three takes three calls.
        setValue(LineaFilterParameter.HIDE_TMAX_THRESHOLD, hideTmaxThreshold);
    }

    /**
     * Is hide tmax threshold boolean.
     *
     * @return the boolean
     */
    public boolean isHideTmaxThreshold() {
        return (boolean) getValue(LineaFilterParameter.HIDE_TMAX_THRESHOLD);
    }

    /**
     * Sets hide tmax attack.
     *
     * @param hideTmaxAttack the hide tmax attack
     */
    public void setHideTmaxAttack(boolean hideTmaxAttack) {
        setValue(LineaFilterParameter.HIDE_TMAX_ATTACK, hideTmaxAttack);
    }

    /**
     * Is hide tmax attack boolean.
     *
     * @return the boolean
     */
    public boolean isHideTmaxAttack() {
        return (boolean) getValue(LineaFilterParameter.HIDE_TMAX_ATTACK);
    }

    /**
     * Sets hide tmax release.
     *
     * @param hideTmaxRelease the hide tmax release
     */
    public void setHideTmaxRelease(boolean hideTmaxRelease) {
        setValue(LineaFilterParameter.HIDE_TMAX_RELEASE, hideTmaxRelease);
    }

    /**
     * Is hide tmax release boolean.
     *
     * @return the boolean
     */
    public boolean isHideTmaxRelease() {
        return (boolean) getValue(LineaFilterParameter.HIDE_TMAX_RELEASE);
    }

    /**
     * Sets hide xmax threshold.
     *
     * @param hideXmaxThreshold the hide xmax threshold
     */
    public void setHideXmaxThreshold(boolean hideXmaxThreshold) {
        setValue(LineaFilterParameter.HIDE_XMAX_THRESHOLD, hideXmaxThreshold);
    }

    /**
     * Is hide xmax threshold boolean.
     *
     * @return the boolean
     */
    public boolean isHideXmaxThreshold() {
        return (boolean) getValue(LineaFilterParameter.HIDE_XMAX_THRESHOLD);
    }

    /**
     * Sets hide xmax frequency.
     *
     * @param hideXmaxFrequency the hide xmax frequency
     */
    public void setHideXmaxFrequency(boolean hideXmaxFrequency) {
        setValue(LineaFilterParameter.HIDE_XMAX_FREQUENCY, hideXmaxFrequency);
    }

    /**
     * Is hide xmax frequency boolean.
     *
     * @return the boolean
     */
    public boolean isHideXmaxFrequency() {
        return (boolean) getValue(LineaFilterParameter.HIDE_XMAX_FREQUENCY);
    }

    /**
     * Sets hide xmax min frequency.
     *
     * @param hideXmaxMinFrequency the hide xmax min frequency
     */
    public void setHideXmaxMinFrequency(boolean hideXmaxMinFrequency) {
        setValue(LineaFilterParameter.HIDE_XMAX_MIN_FREQUENCY, hideXmaxMinFrequency);
    }

    /**
     * Is hide xmax min frequency boolean.
     *
     * @return the boolean
     */
    public boolean isHideXmaxMinFrequency() {
        return (boolean) getValue(LineaFilterParameter.HIDE_XMAX_MIN_FREQUENCY);
    }
}
