/*
 * GAIN filter storing one double gain under the GAIN parameter of the inherited store.
 */
package com.evberen.common.model.filters.mandolin;

import com.evberen.common.model.filters.mandolin.base.MandolinFilter;
import com.evberen.common.model.filters.mandolin.base.MandolinFilterParameter;
import com.evberen.common.model.filters.mandolin.base.MandolinFilterType;

public class GainFilter extends MandolinFilter {

    public GainFilter(long id) {
        super(id, MandolinFilterType.GAIN);

    }

    public void setGain(double gain) {
        setValue(MandolinFilterParameter.GAIN, gain);
    }

    /**
     * Unboxes through Double; the value set by setGain is autoboxed to one.
     */
    public double getGain() {
        return (double)getValue(MandolinFilterParameter.GAIN);
    }
}
