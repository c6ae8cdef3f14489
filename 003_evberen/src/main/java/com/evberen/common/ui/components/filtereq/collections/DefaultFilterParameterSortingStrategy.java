package com.evberen.common.ui.components.filtereq.collections;

import com.evberen.common.core.components.charts.data.filtereq.FilterEQParam;
import com.evberen.common.model.filters.base.FilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.matlab.base.MatlabFilterParameter;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default filter parameter sorting strategy, which sorts the filter parameters according to a defined order, and
 * depending of the parameter type enum.
 * Parameters of the same enum are sorted by their ordinal, and {@link MatlabFilterParameter} entries are placed
 * before the {@link LineaFilterParameter} entries.
 *
 * @see DefaultFilterSortingStrategy
 * @see FilterSortingStrategy
 * @see SortingStrategy
 */
public class DefaultFilterParameterSortingStrategy implements FilterParameterSortingStrategy
{
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultFilterParameterSortingStrategy.class);

  @Override
  public Comparator<FilterEQParam> getComparator()
  {
    return new FilterParameterComparator();
  }

  private class FilterParameterComparator implements Comparator<FilterEQParam>
  {
    @Override
    public int compare(FilterEQParam lhs, FilterEQParam rhs)
    {
      final FilterParameter lhsParam = lhs.getParameter();
      final FilterParameter rhsParam = rhs.getParameter();

      if ((lhsParam instanceof LineaFilterParameter) && (rhsParam instanceof LineaFilterParameter))
      {
        // Linea parameters compare by enum ordinal, so reordering the LineaFilterParameter
        // constants changes the display order.
        return Integer.compare(((LineaFilterParameter) lhsParam).ordinal(), ((LineaFilterParameter) rhsParam).ordinal());
      }
      if ((lhsParam instanceof MatlabFilterParameter) && (rhsParam instanceof LineaFilterParameter))
      {
        //Matlab parameters come first
        return -1;
      }
      if ((lhsParam instanceof LineaFilterParameter) && (rhsParam instanceof MatlabFilterParameter))
      {
        //Matlab parameters come first
        return 1;
      }
      if ((lhsParam instanceof MatlabFilterParameter) && (rhsParam instanceof MatlabFilterParameter))
      {
        // Matlab parameters also compare by ordinal, and only against other Matlab parameters.
        return Integer.compare(((MatlabFilterParameter) lhsParam).ordinal(), ((MatlabFilterParameter) rhsParam).ordinal());
      }
      else
      {
        // Reached when either side is neither Linea nor Matlab. A mixed pair with one unknown side
        // also lands here, and a warning is logged on every comparison.
        LOGGER.warn("Unknown FilterParameter type encountered! LHS={}, RHS={}",
          lhsParam.getClass().getCanonicalName(), rhsParam.getClass().getCanonicalName());
        // The fallback orders by the hash of the current values. Two unknown parameters with
        // equal-hashing values compare as 0, so a sorted set would treat them as duplicates.
        return Integer.compare(lhs.getCurrentValue().hashCode(), rhs.getCurrentValue().hashCode());
      }
    }
  }
}
