package com.evberen.common.model.factory;

import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterType;

public class MatlabModelFactory extends CommonModelFactory {

    /**
     * Creates the filter.
     *
     * @param <T> the generic type
     * @param type the type
     * @return the filter
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Filter> T createFilter(FilterType type) {
        // Only delegates; the result is the same plain Filter the common factory builds.
        Filter result = super.createFilter(type);
        return (T) result;
    }
}
