package com.evberen.common.preset.utils;

import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.speaker.library.xsd.filter.FilterContainer;

/**
 * A filter converted from a preset, kept with the preset element it came from.
 */
public class FilterPresetWrapper {

    private final FilterContainer.FilterType filterPreset;

    private final Filter filter;

    /**
     * Both references are stored as given, without null checks or copies, and the wrapper never
     * changes them afterwards.
     */
    public FilterPresetWrapper(final FilterContainer.FilterType filterPreset, final Filter filter) {
        this.filterPreset = filterPreset;
        this.filter = filter;
    }

    public FilterContainer.FilterType getFilterPreset() {
        return filterPreset;
    }

    public Filter getFilter() {
        return filter;
    }
}
