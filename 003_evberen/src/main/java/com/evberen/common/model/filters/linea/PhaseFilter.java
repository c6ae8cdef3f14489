package com.evberen.common.model.filters.linea;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

/**
 * A phase filter model class.
 * The filter represents phase settings.
 *
 */
public class PhaseFilter extends LineaFilter {

    /**
     * Instantiates a new Phase filter.
     *
     * @param id the id
     */
    public PhaseFilter(long id) {
        // The type is fixed to PHASE at construction and no method here changes it.
        super(id, LineaFilterType.PHASE);
    }

    /**
     * Sets inverted.
     *
     * @param inverted the inverted
     */
    public void setInverted(boolean inverted) {
        // The value is stored as a Boolean under INVERTED; the getter relies on that type.
        setValue(LineaFilterParameter.INVERTED, inverted);
    }

    /**
     * Is inverted boolean.
     *
     * @return the boolean
     */
    public boolean isInverted() {
        // Unboxing throws if INVERTED was never set and the stored value is null.
        return (boolean) getValue(LineaFilterParameter.INVERTED);
    }

    /**
     * Sets hide inverted.
     *
     * @param hideInverted the hide inverted
     */
    public void setHideInverted(boolean hideInverted) {
        // HIDE_INVERTED is stored separately from INVERTED; setting one does not change the other.
        setValue(LineaFilterParameter.HIDE_INVERTED, hideInverted);
    }

    /**
     * Is hide inverted boolean.
     *
     * @return the boolean
     */
    public boolean isHideInverted() {
        return (boolean) getValue(LineaFilterParameter.HIDE_INVERTED);
    }
}
