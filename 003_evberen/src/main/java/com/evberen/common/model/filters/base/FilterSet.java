/*
 * Keeps an ordered list of Filter objects tagged with a FilterSetType, and reports additions,
 * removals and type changes through the inherited notify methods. Lookups by Linea filter type
 * scan the list in order and compare types by identity. getFilter and getFirstFilter build on
 * getFilters(type), so the nth match counts only filters of that type. Among named filters,
 * addFilter refuses duplicate names.
 */
package com.evberen.common.model.filters.base;

import com.google.common.base.Strings;
import com.evberen.common.model.base.NamedMObject;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class FilterSet extends NamedMObject {
    private static final String PROP_TYPE = "filterSetType";
    private static final String PROP_FILTERS = "filters";

    private FilterSetType filterSetType;
    private List<Filter> filters;

    public FilterSet(long id, FilterSetType filterSetType) {
        super(id);
        this.filterSetType = filterSetType;
        this.filters = new ArrayList<>();
    }

    public FilterSetType getFilterSetType() {
        return filterSetType;
    }

    public void setFilterSetType(FilterSetType filterSetType) {
        FilterSetType oldValue = this.filterSetType;
        this.filterSetType = filterSetType;
        notifySet(PROP_TYPE, oldValue, filterSetType);
    }

    public void addFilter(Filter filter) {
        // Only named filters are checked, so any number of unnamed filters may be added; a
        // clashing name throws before the list or the listeners change.
        if (Strings.isNullOrEmpty(filter.getName()) == false) {
            if (getFilter(filter.getName()) != null)
                throw new RuntimeException("FilterSet.addFilter: filter of the same name (" + filter.getName() + ") already exists in filter set");
        }
        this.filters.add(filter);
        notifyAdd(PROP_FILTERS, filter);
    }

    public void removeFilter(Filter filter) {
        this.filters.remove(filter);
        // Fires even when the filter was not in the list.
        notifyRemove(PROP_FILTERS, filter);
    }

    public List<Filter> getFilters() {
        return Collections.unmodifiableList(filters);
    }

    @SuppressWarnings("unchecked")
    public <T extends List<Filter>> T getFilters(LineaFilterType type) {
        // Builds a new list on each call, so changes to it do not touch the set.
        return (T) filters.stream()
                .filter(f -> f.getType() == type)
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    public <T extends Filter> T getFilter(LineaFilterType type, int nth) {
        List<Filter> filters = getFilters(type);
        // An out-of-range index gives null: with two DELAY filters, nth 1 returns the second and
        // nth 2 returns null.
        if (nth < filters.size()) {
            return (T) filters.get(nth);
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Filter> T getFirstFilter(LineaFilterType type) {
        return getFilter(type, 0);
    }

    @SuppressWarnings("unchecked")
    public <T extends Filter> T getFilter(String name) {
        return (T) filters.stream()
                .filter(f -> Objects.equals(f.getName(), name))
                .findFirst()
                .orElse(null);
    }

    @Override
    public String toString() {
        final String nl = System.getProperty("line.separator");
        StringBuilder str = new StringBuilder("FILTER SET");
        if (!Strings.isNullOrEmpty(this.getName())) {
            str.append(nl).append("  name: ").append(this.getName());
        }
        str.append(nl);
        for (Filter filter : this.filters) {
            str.append(filter.toString());
        }
        return str.toString();
    }
}
