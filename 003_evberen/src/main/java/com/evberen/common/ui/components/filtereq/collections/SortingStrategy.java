package com.evberen.common.ui.components.filtereq.collections;

import java.util.Comparator;

/**
 * Interface for any sorting strategy used to sort complex types, like a FilterEQ datacollection group.
 *
 * @see FilterParameterSortingStrategy
 * @see FilterSortingStrategy
 */
public interface SortingStrategy<T>
{
  /**
   * Obtain the comparator that will be used to sort the element T and children (if any).
   *
   * @return A non-null comparator.
   */
  Comparator<T> getComparator();
}
