package com.evberen.common.model.filters.linea;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

/**
 * A mute filter model class.
 * The filter represents the mute state of an audio stream.
 *
 */
public class MuteFilter extends LineaFilter {

    /**
     * Instantiates a new Mute filter.
     *
     * @param id the id
     */
    public MuteFilter(long id) {
        // Mute filters always carry the MUTE type from construction.
        super(id, LineaFilterType.MUTE);
    }

    /**
     * Mutes/unmutes the audio stream.
     *
     * @param mute the mute
     */
    public void setMuted(boolean mute) {
        setValue(LineaFilterParameter.MUTED, mute);
    }

    /**
     * Returns if the audio stream is muted.
     *
     * @return the boolean
     */
    public boolean isMuted() {
        // Unboxing throws if MUTED was never set and the stored value is null.
        return (boolean) getValue(LineaFilterParameter.MUTED);
    }
}
