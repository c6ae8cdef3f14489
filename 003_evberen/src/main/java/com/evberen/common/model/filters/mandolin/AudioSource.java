/*
 * AUDIO_SOURCE filter keeping an int source selector under SOURCE in the inherited parameter
 * store.
 */
package com.evberen.common.model.filters.mandolin;

import com.evberen.common.model.filters.mandolin.base.MandolinFilter;
import com.evberen.common.model.filters.mandolin.base.MandolinFilterParameter;
import com.evberen.common.model.filters.mandolin.base.MandolinFilterType;

public class AudioSource extends MandolinFilter {

    public AudioSource(long id) {
        super(id, MandolinFilterType.AUDIO_SOURCE);
    }

    public void setSource(int source) {
        setValue(MandolinFilterParameter.SOURCE, source);
    }

    /**
     * The cast unboxes through Integer, so the stored value must be an Integer, as setSource
     * leaves it.
     */
    public int getSource() {
        return (int)getValue(MandolinFilterParameter.SOURCE);
    }
}
