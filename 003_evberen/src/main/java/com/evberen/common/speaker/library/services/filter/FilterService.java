package com.evberen.common.speaker.library.services.filter;

import com.evberen.common.model.factory.CommonModelFactory;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;
import com.evberen.common.model.services.CommonFilterService;

import javax.inject.Inject;

/**
 * Operations on the filter sets of speaker library sources.
 */
public class FilterService {

    @Inject
    private CommonModelFactory modelFactory;

    @Inject
    private CommonFilterService commonFilterService;

    /**
     * Returns a copy of the set (new ids, same type, name and filters), so the library's set is
     * never changed through it.
     */
    public FilterSet cloneFilterSet(FilterSet filterSet) {
        // The copy keeps the source set's type and name.
        FilterSet result = modelFactory.createFilterSet(filterSet.getFilterSetType(), filterSet.getName());
        for (Filter filter : filterSet.getFilters()) {
            // Each filter is cloned, so no filter object is shared with the library's set.
            result.addFilter(commonFilterService.cloneFilter(filter));
        }
        return result;
    }

    /**
     * Sets the frequency of every low pass filter of the set, in place.
     */
    public void changeLPFFreq(FilterSet filterSet, double frequency) {
        // Changes the given set in place, and only filters whose type is exactly LOW_PASS; clone
        // the set first to leave the library's set unchanged.
        for (Filter filter : filterSet.getFilters()) {
            if (filter.getType() == LineaFilterType.LOW_PASS) {
                filter.setValue(LineaFilterParameter.FREQUENCY, frequency);
            }
        }
    }
}
