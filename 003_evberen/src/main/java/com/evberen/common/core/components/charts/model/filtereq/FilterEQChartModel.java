package com.evberen.common.core.components.charts.model.filtereq;

import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamsExtraValue;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.utils.math.datasets.ComplexDataGroup;
import com.evberen.common.utils.math.datasets.ComplexDataSet;
import com.evberen.common.utils.math.datasets.RealDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The curves of a filter EQ chart: one complex response group per filter, plus the total, each
 * with its extra value. Groups keep the order they were pushed in.
 */
public class FilterEQChartModel
{
    /**
     * Insertion-ordered. Replacing a group of an existing name keeps its place in the order.
     */
    private final Map<String, ComplexDataGroup<FilterEQParamsExtraValue>> groups = new LinkedHashMap<>();

    private boolean showHiddenFilters;

    public synchronized void clearData()
    {
        groups.clear();
    }

    /**
     * Adds the group, or replaces the data and extra value of the group of that name.
     */
    public synchronized void pushGroup(final String groupName, final List<ComplexDataSet> complexData,
            final boolean editable, final boolean total, final FilterEQParamsExtraValue extraValue)
    {
        // The visible flag is carried over, so pushing new data does not re-show a curve the user
        // hid.
        final ComplexDataGroup<FilterEQParamsExtraValue> previous = groups.get(groupName);
        final ComplexDataGroup<FilterEQParamsExtraValue> group =
                new ComplexDataGroup<>(groupName, complexData, editable, total, extraValue);
        if (previous != null)
            group.setVisible(previous.isVisible());
        groups.put(groupName, group);
    }

    /**
     * Replaces the data of an existing group; an unknown name is ignored.
     */
    public synchronized void updateComplexData(final String groupName, final List<ComplexDataSet> complexData)
    {
        final ComplexDataGroup<FilterEQParamsExtraValue> group = groups.get(groupName);
        if (group != null)
        {
            // The group object is kept, so its visibility, editable flag and extra value stay as
            // they were.
            group.clear();
            group.getComplexData().addAll(complexData);
        }
    }

    /**
     * The data of the group, or null when the group is unknown.
     */
    public synchronized List<ComplexDataSet> getComplexData(final String groupName)
    {
        final ComplexDataGroup<FilterEQParamsExtraValue> group = groups.get(groupName);
        // A copy, so the caller can iterate it without holding this model's lock.
        return group == null ? null : new ArrayList<>(group.getComplexData());
    }

    /**
     * The extra value of the group, or null when the group is unknown.
     */
    public synchronized FilterEQParamsExtraValue getGroupExtraData(final String groupName)
    {
        final ComplexDataGroup<FilterEQParamsExtraValue> group = groups.get(groupName);
        return group == null ? null : group.getUserData();
    }

    public synchronized boolean isEditable(final String groupName)
    {
        final ComplexDataGroup<FilterEQParamsExtraValue> group = groups.get(groupName);
        return group != null && group.isEditable();
    }

    /**
     * Sets the group's visible flag; an unknown name is ignored.
     */
    public synchronized void toggleVisibilityFlag(final String groupName, final boolean visible)
    {
        final ComplexDataGroup<FilterEQParamsExtraValue> group = groups.get(groupName);
        if (group != null)
            group.setVisible(visible);
    }

    /**
     * The visible groups, in order (the total included).
     */
    public synchronized Collection<ComplexDataGroup<FilterEQParamsExtraValue>> getVisibleGroups()
    {
        // Stream.toList gives an unmodifiable snapshot taken under the lock.
        return groups.values().stream().filter(ComplexDataGroup::isVisible).toList();
    }

    /**
     * Changes only what isHiddenFilter answers; the groups are left as they are.
     */
    public void setShowHiddenFilters(final boolean showHiddenFilters)
    {
        this.showHiddenFilters = showHiddenFilters;
    }

    /**
     * True for a filter marked hidden, unless hidden filters are shown. The total (no filter) is
     * never hidden.
     */
    public boolean isHiddenFilter(final Filter filter)
    {
        return filter != null && !showHiddenFilters && LineaFilter.isHiddenFilter(filter);
    }

    /**
     * The magnitude of each point, passed through the unit converter (e.g. toDecibels).
     */
    public List<RealDataSet> getModuli(final List<ComplexDataSet> complexData, final Function<Double, Double> unitConverter)
    {
        final List<RealDataSet> result = new ArrayList<>();
        // Null data gives an empty list.
        if (complexData != null)
        {
            for (ComplexDataSet point : complexData)
                result.add(new RealDataSet(point.getX(), unitConverter.apply(point.getY().abs())));
        }
        return result;
    }

    /**
     * A magnitude in dB (20 log10).
     */
    public Double toDecibels(final Double magnitude)
    {
        // Floored at -200 dB, so a muted filter stays on the chart.
        return 20 * Math.log10(Math.max(magnitude, 1e-10));
    }
}
