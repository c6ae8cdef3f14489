/*
 * Wraps a list of legacy FilterData in the FilterSet type, tagged as a LEGACY set with its id as
 * the name. The only real content is that list, read through getLegacyFilterDataList and printed
 * by toString. Every Filter-based lookup answers empty or null, and adding or removing a filter
 * throws.
 */
package com.evberen.common.speaker.library.legacy;

import com.google.common.base.Strings;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.base.FilterSetType;
import com.evberen.common.model.filters.linea.base.LineaFilterType;
import com.evberen.d3.speakerlibrary.model.filters.FilterData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * FilterSet adapter that delegates to a List<FilterData>
 */
public class LegacyFilterSet extends FilterSet {

    // the legacy filter data that this filter set delegates to.
    // an empty list when none was given
    private final List<FilterData> legacyFilterDataList;

    public LegacyFilterSet(long id, List<FilterData> legacyFilterDataList, String filterSetId) {
        super(id, FilterSetType.LEGACY);

        // A null list becomes an empty list; a non-null list is stored as given, so later changes
        // made through the caller's reference show up here.
        this.legacyFilterDataList = legacyFilterDataList != null ? legacyFilterDataList : Collections.emptyList();
        setName(filterSetId);
    }

    /**
     * @return Unmodifiable list of legacy filter data.
     */
    public List<FilterData> getLegacyFilterDataList() {
        // Each call wraps the stored list in a fresh read-only view; callers cannot change it
        // through the view but will see changes made to the backing list.
        return Collections.unmodifiableList(legacyFilterDataList);
    }

    // ==================== Generics-based filter access ====================

    @Override
    public List<Filter> getFilters() {
        // Legacy data is not held as Filter objects, so the typed lookups below find nothing.
        return Collections.emptyList();
    }

    @Override
    public <T extends List<Filter>> T getFilters(LineaFilterType filterType) {
        // Returns a new, empty, mutable ArrayList on each call through an unchecked cast to the
        // caller's list type.
        return (T)new ArrayList<Filter>();
    }

    @Override
    public <T extends Filter> T getFilter(LineaFilterType filterType, int index) {
        return null;
    }

    @Override
    public <T extends Filter> T getFirstFilter(LineaFilterType filterType) {
        return null;
    }

    @Override
    public <T extends Filter> T getFilter(String name) {
        return null;
    }

    // ==================== Modification Methods (unsupported for legacy) ====================

    @Override
    public void addFilter(Filter filter) {
        // Legacy sets are read-only through the Filter interface.
        throw new UnsupportedOperationException("Cannot modify legacy filter sets");
    }

    @Override
    public void removeFilter(Filter filter) {
        throw new UnsupportedOperationException("Cannot modify legacy filter sets");
    }

    // ==================== Object Methods ====================

    @Override
    public String toString() {
        // Uses the platform line separator, so the text differs between operating systems.
        String nl = System.getProperty("line.separator");

        StringBuilder builder = new StringBuilder("LEGACY FILTER SET");

        if (!Strings.isNullOrEmpty(getName())) {
            builder.append(nl).append("  name: ").append(getName());
        }

        builder.append(nl).append("  legacy filter data count: ").append(legacyFilterDataList.size());

        // Prints one line per entry with its zero-based index, type, state and exist flag.
        for (int i = 0; i < legacyFilterDataList.size(); ++i) {
            FilterData filterData = legacyFilterDataList.get(i);
            builder.append(nl)
                    .append("  [").append(i).append("] ")
                    .append("type=").append(filterData.getType())
                    .append(", state=").append(filterData.getState())
                    .append(", exist=").append(filterData.isExist());
        }

        builder.append(nl);

        return builder.toString();
    }

}
