package com.evberen.common.ui.components.filtereq.collections;

import com.evberen.common.core.components.charts.data.filtereq.FilterEQParam;

/**
 * Interface that must be implemented by the strategy that sorts the filter parameter of a {@link ComplexDataGroup}.
 *
 * @see FilterSortingStrategy
 * @see SortingStrategy
 */
public interface FilterParameterSortingStrategy extends SortingStrategy<FilterEQParam>
{
}
