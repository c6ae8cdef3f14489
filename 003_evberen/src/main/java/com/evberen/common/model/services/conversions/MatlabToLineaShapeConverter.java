/*
 * Maps between MATLAB filter shapes, given as a name plus an order, and LINEA filter shapes, using
 * one shared table. The forward lookup matches both key parts. The two reverse lookups find the
 * first entry with the given shape, and each throws ConversionException when no entry matches.
 */
package com.evberen.common.model.services.conversions;

import static java.util.Map.entry;

import com.evberen.common.model.filters.linea.base.LineaFilterShape;
import com.evberen.common.utils.Pair;
import com.evberen.common.utils.exceptions.ConversionException;

import java.util.Map;
import java.util.Map.Entry;

public class MatlabToLineaShapeConverter {

  /**
   * Linkwitz-Riley shapes appear under two names, "Linkwitz-Riley" and "LR", so either name
   * converts forward. Map.ofEntries gives no iteration order, so the reverse lookups may return
   * either name for these shapes.
   */
  private static final Map<Pair<String, Integer>, LineaFilterShape> SHAPE_MAP = Map.ofEntries(
      entry(new Pair<>("Bessel", 2), LineaFilterShape.BESSEL_12),
      entry(new Pair<>("Bessel", 3), LineaFilterShape.BESSEL_18),
      entry(new Pair<>("Bessel", 4), LineaFilterShape.BESSEL_24),
      entry(new Pair<>("Butterworth", 2), LineaFilterShape.BUTTERWORTH_12),
      entry(new Pair<>("Butterworth", 3), LineaFilterShape.BUTTERWORTH_18),
      entry(new Pair<>("Butterworth", 4), LineaFilterShape.BUTTERWORTH_24),
      entry(new Pair<>("Butterworth", 8), LineaFilterShape.BUTTERWORTH_48),
      entry(new Pair<>("Linkwitz-Riley", 2), LineaFilterShape.LINKWITZ_RILEY_12),
      entry(new Pair<>("LR", 2), LineaFilterShape.LINKWITZ_RILEY_12),
      entry(new Pair<>("Linkwitz-Riley", 4), LineaFilterShape.LINKWITZ_RILEY_24),
      entry(new Pair<>("LR", 4), LineaFilterShape.LINKWITZ_RILEY_24),
      entry(new Pair<>("Linkwitz-Riley", 8), LineaFilterShape.LINKWITZ_RILEY_48),
      entry(new Pair<>("LR", 8), LineaFilterShape.LINKWITZ_RILEY_48)
  );

  /**
   * Scans the entries and compares the key parts. Matching is case-sensitive, and a null shape
   * matches nothing and throws.
   */
  public LineaFilterShape convertMatlabShapeToLineaShape(final String shape, final int order) {
    for (final Entry<Pair<String, Integer>, LineaFilterShape> entry: SHAPE_MAP.entrySet()) {
      if (entry.getKey().getValue1().equals(shape) && entry.getKey().getValue2() == order) {
        return entry.getValue();
      }
    }
    throw new ConversionException("Unknown Linea Filter Shape for Matlab shape '" + shape  + "', order '" + order + "'.");
  }

  /**
   * Both name aliases for a shape carry the same order, so the result does not depend on iteration
   * order. For example, LINKWITZ_RILEY_48 always gives 8.
   */
  public int convertLineaShapeToMatlabOrder(final LineaFilterShape filterShape) {
    for (final Entry<Pair<String, Integer>, LineaFilterShape> entry: SHAPE_MAP.entrySet()) {
      if (entry.getValue() == filterShape) {
        return entry.getKey().getValue2();
      }
    }
    throw new ConversionException("Order of filter shape '" + filterShape.name() + "' not defined.");
  }

  /**
   * For Linkwitz-Riley shapes the name returned is whichever alias entry the iteration reaches
   * first.
   */
  public String convertLineaShapeToMatlabShape(final LineaFilterShape filterShape) {
    for (final Entry<Pair<String, Integer>, LineaFilterShape> entry: SHAPE_MAP.entrySet()) {
      if (entry.getValue() == filterShape) {
        return entry.getKey().getValue1();
      }
    }
    throw new ConversionException("Shape of filter shape '" + filterShape.name() + "' not defined.");
  }

}
