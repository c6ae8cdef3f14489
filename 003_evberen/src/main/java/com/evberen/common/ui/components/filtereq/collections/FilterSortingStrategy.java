package com.evberen.common.ui.components.filtereq.collections;

import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamsExtraValue;
import com.evberen.common.utils.math.datasets.ComplexDataGroup;

/**
 * Interface that must be implemented by the strategy that sorts the filters in the {@link FilterEQDataCollection}.
 *
 * @see FilterParameterSortingStrategy
 * @see SortingStrategy
 */
public interface FilterSortingStrategy extends SortingStrategy<ComplexDataGroup<FilterEQParamsExtraValue>>
{
}
