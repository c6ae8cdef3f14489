/*
 * DELAY filter holding an enabled flag under ENABLED and a delay time under TIME in the inherited
 * parameter store, each through a matching setter and getter.
 */
package com.evberen.common.model.filters.mandolin;

import com.evberen.common.model.filters.mandolin.base.MandolinFilter;
import com.evberen.common.model.filters.mandolin.base.MandolinFilterParameter;
import com.evberen.common.model.filters.mandolin.base.MandolinFilterType;

public class DelayFilter extends MandolinFilter {

    public DelayFilter(long id) {
        super(id, MandolinFilterType.DELAY);
    }

    public void setEnabled(boolean enabled) {
        setValue(MandolinFilterParameter.ENABLED, enabled);
    }

    public boolean isEnabled(){
        return (boolean)getValue(MandolinFilterParameter.ENABLED);
    }

    public void setTime(double time){
        setValue(MandolinFilterParameter.TIME, time);
    }

    /**
     * The cast unboxes through Double, so a TIME value stored as another boxed type throws
     * ClassCastException.
     */
    public double getTime() {
        return (double)getValue(MandolinFilterParameter.TIME);
    }
}
