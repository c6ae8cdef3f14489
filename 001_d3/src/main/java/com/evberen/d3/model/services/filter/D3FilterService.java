/*
 * Derives a per-speaker filter set from a library filter set by cloning it and adding the
 * speaker's gain and delay to its gain and delay filters, then setting its low pass frequency from
 * the sub array setup. A missing filter is logged as a warning and skipped, so the result never
 * fails for lack of one.
 */
package com.evberen.d3.model.services.filter;

import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;
import com.evberen.common.speaker.library.services.filter.FilterService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service providing advanced operations on filter sets within this application.
 */
public class D3FilterService extends FilterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(D3FilterService.class);

    /**
     * Only the first filter of each type is changed; later filters of the same type keep their
     * values. When the set has a low pass filter, setup must be a SubArraySetup or the cast
     * throws.
     */
    public FilterSet cloneFiltersetApplyingSubArraySettings(FilterSet filterSet,
            SpeakerSetup setup, AbstractSpeaker speaker) {

        FilterSet result = cloneFilterSet(filterSet);
        Filter gainFilter = result.getFirstFilter(LineaFilterType.GAIN);
        Filter delayFilter = result.getFirstFilter(LineaFilterType.DELAY);
        Filter lpFilter = result.getFirstFilter(LineaFilterType.LOW_PASS);

        if (gainFilter != null) {
            // An unset gain counts as zero, so the speaker's gain is used alone.
            double filterGain = 0d;
            if (gainFilter.hasValue(LineaFilterParameter.GAIN)) {
                filterGain = (Double)gainFilter.getValue(LineaFilterParameter.GAIN);
            }
            // The gains add: a speaker gain of 3 and a filter gain of -2 give 1.
            gainFilter.setValue(LineaFilterParameter.GAIN, speaker.getGain() + filterGain);
        } else {
            LOGGER.warn("Filter set '{}' of {} has no gain filter - the speaker's gain is"
                    + " not applied.", filterSet.getName(), speaker.getName());
        }

        if (delayFilter != null) {
            double filterDelay = 0d;
            if (delayFilter.hasValue(LineaFilterParameter.TIME)) {
                filterDelay = (Double)delayFilter.getValue(LineaFilterParameter.TIME);
            }
            // The delays add in the same way, with an unset time counting as zero.
            delayFilter.setValue(LineaFilterParameter.TIME, speaker.getDelay() + filterDelay);
        } else {
            LOGGER.warn("Filter set '{}' of {} has no delay filter - the speaker's delay is"
                    + " not applied.", filterSet.getName(), speaker.getName());
        }

        if (lpFilter != null) {
            // The frequency is replaced, not added.
            lpFilter.setValue(LineaFilterParameter.FREQUENCY, ((SubArraySetup)setup).getLpfFreq());
        } else {
            LOGGER.warn("Filter set '{}' of {} has no low pass filter - the sub array's LPF frequency"
                    + " is not applied.", filterSet.getName(), speaker.getName());
        }

        return result;
    }
}
