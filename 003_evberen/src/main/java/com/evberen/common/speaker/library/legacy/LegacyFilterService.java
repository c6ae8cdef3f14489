/*
 * Produces edited copies of a legacy filter set's data and leaves the set's own list untouched. A
 * caller passes a LegacyFilterSet to changeLPFFreq, which copies each FilterData through
 * cloneFilterSet and then writes the new value into the matching parameters of those copies. Type
 * and parameter names are matched without regard to case.
 */
package com.evberen.common.speaker.library.legacy;

import com.evberen.d3.speakerlibrary.model.filters.FilterData;
import com.evberen.d3.speakerlibrary.model.filters.FilterDataParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyFilterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyFilterService.class);

    // filter types and their parameter names
    private static final String TYPE_GAIN = "Gain";
    private static final String GAIN_DB = "dB";
    private static final String TYPE_DELAY = "Delay";
    private static final String DELAY_MS = "ms";
    private static final String TYPE_LPF = "Low Pass";
    private static final String LPF_FREQ = "Frequency";

    public List<FilterData> changeLPFFreq(LegacyFilterSet filterSet, double freq) {
        // Works on the copies, so the list held by the filter set is not reordered or replaced;
        // whether parameter objects are shared depends on FilterData.clone.
        List<FilterData> filterSetClone = cloneFilterSet(filterSet.getLegacyFilterDataList());

        // Every "Low Pass" filter and every "Frequency" parameter inside it is set, not just the
        // first match.
        for (FilterData filterData : filterSetClone) {
            if (filterData.getType().equalsIgnoreCase(TYPE_LPF)) {
                for (FilterDataParam param : filterData.getParams()) {
                    if (param.getName().equalsIgnoreCase(LPF_FREQ)) {
                        param.setCurrentValue(freq);
                    }
                }
            }
        }

        return filterSetClone;
    }

    private void setFilterParamValue(
            List<FilterData> filterSet, String filterType, String filterParam, Object value)
    {
        FilterDataParam param = getFilterParam(filterSet, filterType, filterParam);
        if (param != null) {
            param.setCurrentValue(value);
        }
    }

    private Object getFilterParamValue(
            List<FilterData> filterSet, String filterType, String filterParam)
    {
        FilterDataParam param = getFilterParam(filterSet, filterType, filterParam);
        if (param != null) {
            return param.getCurrentValue();
        }

        return null;
    }

    private FilterDataParam getFilterParam(
            List<FilterData> filterSet, String filterType, String filterParam)
    {
        // Scans in list order and returns the first parameter whose filter type and name both
        // match, or null when none does.
        for (FilterData filterData : filterSet) {
            if (filterData.getType().equalsIgnoreCase(filterType)) {
                for (FilterDataParam param : filterData.getParams()) {
                    if (param.getName().equalsIgnoreCase(filterParam)) {
                        return param;
                    }
                }
            }
        }

        return null;
    }

    private List<FilterData> cloneFilterSet(List<FilterData> filterSet) {
        // A null input yields an immutable empty list, so changeLPFFreq then returns an empty
        // result.
        if (filterSet == null) {
            return Collections.emptyList();
        }

        List<FilterData> newFilterSet = new ArrayList<>(filterSet.size());
        for (FilterData filterData : filterSet) {
            try {
                FilterData newFilterData = (FilterData) filterData.clone();
                newFilterSet.add(newFilterData);
            } catch (CloneNotSupportedException e) {
                // A filter that cannot be cloned is logged and left out, so the result can be
                // shorter than the input.
                LOGGER.error(e.getMessage(), e);
            }
        }

        return newFilterSet;
    }

}
