/*
 * Guava Equivalence that treats two series as the same when both their axis key and their name are
 * equal; it compares no other field.
 */
package com.evberen.common.ui.components.charts;

import com.google.common.base.Equivalence;
import com.evberen.common.core.config.types.charts.data.ChartDataExtraValue;
import com.evberen.common.core.config.types.charts.data.SeriesData;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriesEquivalence<T extends ChartDataExtraValue> extends Equivalence<SeriesData<T>> {

  private static final Logger LOGGER = LoggerFactory.getLogger(SeriesEquivalence.class);

  @SuppressWarnings("boxing")
  @Override
  protected boolean doEquivalent(SeriesData<T> lhs, SeriesData<T> rhs) {
    boolean equivalent = lhs.getAxisKey().equals(rhs.getAxisKey())
        && lhs.getName().equals(rhs.getName());
    LOGGER.trace(String.format("equivalent=%s, lhs=%s, rhs=%s", equivalent, lhs, rhs));
    return equivalent;
  }

  @Override
  protected int doHash(SeriesData<T> seriesData) {
    // Hashes exactly the two fields that doEquivalent compares, so equivalent series always get
    // equal hash codes.
    return Objects.hash(seriesData.getAxisKey(), seriesData.getName());
  }

}
