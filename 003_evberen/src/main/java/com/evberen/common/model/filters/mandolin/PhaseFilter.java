/*
 * PHASE filter whose one setting, an inverted flag under INVERTED, lives in the inherited
 * parameter store.
 */
package com.evberen.common.model.filters.mandolin;

import com.evberen.common.model.filters.mandolin.base.MandolinFilter;
import com.evberen.common.model.filters.mandolin.base.MandolinFilterParameter;
import com.evberen.common.model.filters.mandolin.base.MandolinFilterType;

public class PhaseFilter extends MandolinFilter {

    public PhaseFilter(long id) {
        super(id, MandolinFilterType.PHASE);
    }

    public void setInverted(boolean inverted) {
        setValue(MandolinFilterParameter.INVERTED, inverted);
    }

    /**
     * Unboxes through Boolean, as setInverted stores it.
     */
    public boolean isInverted() {
        return (boolean)getValue(MandolinFilterParameter.INVERTED);
    }
}
