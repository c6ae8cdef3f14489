package com.evberen.common.ui.components.filtereq.collections;

import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamsExtraValue;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterType;
import com.evberen.common.model.filters.linea.base.LineaFilterType;
import com.evberen.common.model.filters.matlab.base.MatlabFilterType;
import com.evberen.common.utils.math.datasets.ComplexDataGroup;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default filter sorting strategy, which sorts the filters according to the {@link FilterType} and, if configured,
 * it will use sorting according to the frequency after sorting by the respective type.
 * Filters of the same type are sorted by frequency if the frequency is available, otherwise by name.
 * <p>
 * The frequency subsorting is activated by default, but it can be deactivated with
 * {@link #DefaultFilterSortingStrategy(boolean)}.
 *
 * @see DefaultFilterParameterSortingStrategy
 * @see FilterParameterSortingStrategy
 * @see SortingStrategy
 */
public class DefaultFilterSortingStrategy implements FilterSortingStrategy
{
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultFilterSortingStrategy.class);

  private final boolean sortSameTypeByFrequency;

  /**
   * Default constructor which will sort the parameters by type and if the type is equal for different filters,
   * it will try to sort them according to the frequency they have set.
   *
   * @see #DefaultFilterSortingStrategy(boolean)
   */
  public DefaultFilterSortingStrategy()
  {
    // Frequency subsorting is enabled by default.
    this(true);
  }

  /**
   * Initializes the behaviour of the sorting.
   *
   * @param sortSameTypeByFrequency If {@code true}, if the type of both compared filters is the same, and if they
   *                                have frequency available, they will be sorted by frequency.
   *                                Otherwise, filters of the same type are sorted by name.
   */
  public DefaultFilterSortingStrategy(boolean sortSameTypeByFrequency)
  {
    this.sortSameTypeByFrequency = sortSameTypeByFrequency;
  }

  @Override
  public Comparator<ComplexDataGroup<FilterEQParamsExtraValue>> getComparator()
  {
    return new FilterComparator();
  }

  private static int familyRank(FilterType filterType)
  {
    if (filterType instanceof LineaFilterType)
      return 0;
    if (filterType instanceof MatlabFilterType)
      return 1;
    return 2;
  }

  private class FilterComparator implements Comparator<ComplexDataGroup<FilterEQParamsExtraValue>>
  {
    @Override
    public int compare(
      ComplexDataGroup<FilterEQParamsExtraValue> lhs, ComplexDataGroup<FilterEQParamsExtraValue> rhs)
    {
      // The user data is dereferenced without a null check, so each group must carry a
      // FilterEQParamsExtraValue.
      final FilterEQParamsExtraValue lhsExtraValue = lhs.getUserData();
      final FilterEQParamsExtraValue rhsExtraValue = rhs.getUserData();

      // These guards skip building the trace arguments when trace logging is off, because the
      // comparator runs many times per sort.
      if (LOGGER.isTraceEnabled())
        LOGGER.trace("LHS Extra Value={}, RHS Extra Value={}", lhsExtraValue, rhsExtraValue);

      final Filter lhsFilter = lhsExtraValue.getFilter();
      final Filter rhsFilter = rhsExtraValue.getFilter();

      // Groups without a filter sort before all others, and two filterless groups compare as
      // equal.
      if (lhsFilter == null && rhsFilter == null)
        return 0;
      else if (lhsFilter == null)
        return -1;
      else if (rhsFilter == null)
        return 1;

      if (LOGGER.isTraceEnabled())
        LOGGER.trace("LHS Extra Value Filter={}, RHS Extra Value Filter={}", lhsFilter, rhsFilter);

      final FilterType lhsFilterType = lhsFilter.getType();
      final FilterType rhsFilterType = rhsFilter.getType();

      if (LOGGER.isTraceEnabled())
        LOGGER.trace(
          "LHS Extra Value Filter Type={}, RHS Extra Value Filter Type={}", lhsFilterType, rhsFilterType);

      // Equal types use identity comparison, which is enough because the Linea and Matlab types
      // are compared by ordinal as enums below.
      if (lhsFilterType == rhsFilterType)
      {
        // Frequency is used only when enabled and both sides have one. If either frequency is
        // null, the name decides, so a mix of groups with and without frequency can give an
        // inconsistent order. A null name throws here.
        if (sortSameTypeByFrequency && lhsExtraValue.getFrequency() != null && rhsExtraValue.getFrequency() != null)
          return Double.compare(lhsExtraValue.getFrequency(), rhsExtraValue.getFrequency());
        else
          return lhsExtraValue.getName().compareTo(rhsExtraValue.getName());
      }

      // Types of different families are ordered by family first; types of a family other than
      // Linea or Matlab fall through to the id comparison below.
      if ((lhsFilterType instanceof LineaFilterType) && (rhsFilterType instanceof LineaFilterType))
        return Integer.compare(((LineaFilterType) lhsFilterType).ordinal(), ((LineaFilterType) rhsFilterType).ordinal());
      else if ((lhsFilterType instanceof MatlabFilterType) && (rhsFilterType instanceof MatlabFilterType))
        return Integer.compare(((MatlabFilterType) lhsFilterType).ordinal(), ((MatlabFilterType) rhsFilterType).ordinal());
      else
      {
        final int familyComparison = Integer.compare(familyRank(lhsFilterType), familyRank(rhsFilterType));
        if (familyComparison != 0)
          return familyComparison;
        LOGGER.warn("Unknown FilterType encountered! LHS={}, RHS={}",
          lhsFilterType.getClass().getCanonicalName(), rhsFilterType.getClass().getCanonicalName());
        // Filter id is the last resort, so equal ids compare as 0 even for distinct filters.
        return Long.compare(lhsFilter.getId(), rhsFilter.getId());
      }
    }
  }
}
