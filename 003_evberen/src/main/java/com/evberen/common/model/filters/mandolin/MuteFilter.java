/*
 * MUTE filter that keeps a muted flag under the MUTED parameter of the inherited store.
 */
package com.evberen.common.model.filters.mandolin;

import com.evberen.common.model.filters.mandolin.base.MandolinFilter;
import com.evberen.common.model.filters.mandolin.base.MandolinFilterParameter;
import com.evberen.common.model.filters.mandolin.base.MandolinFilterType;

public class MuteFilter extends MandolinFilter {

    public MuteFilter(long id) {
        super(id, MandolinFilterType.MUTE);
    }

    public void setMuted(boolean mute) {
        setValue(MandolinFilterParameter.MUTED, mute);
    }

    /**
     * Unboxes through Boolean, matching what setMuted stores.
     */
    public boolean isMuted() {
        return (boolean)getValue(MandolinFilterParameter.MUTED);
    }
}
