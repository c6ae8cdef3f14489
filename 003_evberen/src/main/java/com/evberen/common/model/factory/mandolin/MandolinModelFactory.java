/*
 * Builds Mandolin filter objects from a filter type. createFilter narrows the generic FilterType
 * to MandolinFilterType, picks the matching filter class in a switch, and gives each new instance
 * the id returned by the inherited getNextUniqueId. The result comes back as whatever Filter
 * subtype the caller asks for, with no check that it matches.
 */
package com.evberen.common.model.factory.mandolin;

import com.evberen.common.model.factory.CommonModelFactory;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterType;
import com.evberen.common.model.filters.mandolin.AudioSource;
import com.evberen.common.model.filters.mandolin.DelayFilter;
import com.evberen.common.model.filters.mandolin.GainFilter;
import com.evberen.common.model.filters.mandolin.MuteFilter;
import com.evberen.common.model.filters.mandolin.PeqFilter;
import com.evberen.common.model.filters.mandolin.PhaseFilter;
import com.evberen.common.model.filters.mandolin.base.MandolinFilter;
import com.evberen.common.model.filters.mandolin.base.MandolinFilterType;

public class MandolinModelFactory extends CommonModelFactory {

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Filter> T createFilter(final FilterType filterType) {
        // Any FilterType that is not a MandolinFilterType fails here with ClassCastException; a
        // null type passes the cast but makes the switch throw NullPointerException.
        final MandolinFilterType type = (MandolinFilterType) filterType;

        MandolinFilter result;
        switch (type) {
            case MUTE:
                result = new MuteFilter(this.getNextUniqueId());
                break;
            case GAIN:
                result = new GainFilter(this.getNextUniqueId());
                break;
            case DELAY:
                result = new DelayFilter(this.getNextUniqueId());
                break;
            case PHASE:
                result = new PhaseFilter(this.getNextUniqueId());
                break;
            case PEQ:
                result = new PeqFilter(this.getNextUniqueId());
                break;
            case AUDIO_SOURCE:
                result = new AudioSource(this.getNextUniqueId());
                break;
            // Reached only by a MandolinFilterType constant that has no case above.
            default:
                throw new IllegalArgumentException("createFilter: missing Mandolin filter implementation for type " + type);
        }

        return (T) result;
    }
}
