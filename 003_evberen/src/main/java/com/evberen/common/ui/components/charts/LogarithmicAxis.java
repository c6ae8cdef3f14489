package com.evberen.common.ui.components.charts;

import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.chart.ValueAxis;

/**
 * A logarithmic axis. Always uses a base 10 logarithm.
 *
 */
public class LogarithmicAxis extends ValueAxis<Number> {

  private final DoubleProperty logUpperBound = new SimpleDoubleProperty();
  private final DoubleProperty logLowerBound = new SimpleDoubleProperty();

  /*
   * Major tick positions of the last tick values calculation, used for the
   * minor tick marks.
   */
  private List<Number> calculatedTickPositions;

  /**
   * Constructs a logarithmic axis ranging from <tt>1</tt> to <tt>10^7</tt>.
   */
  public LogarithmicAxis() {
    // The default bounds span seven decades, 1 to 10^7.
    super(1, 10000000);
    bindLogBoundsToDefaultBounds();
  }

  /**
   * Constructs a logarithmic axis with the given bounds.
   *
   * @param lowerBound
   *          The lower bound of the axis.
   * @param upperBound
   *          The upper bound of the axis.
   */
  public LogarithmicAxis(double lowerBound, double upperBound) {
    super(lowerBound, upperBound);
    // Runs after the superclass constructor, so invalid bounds throw only once they have already
    // been stored.
    validateBounds(lowerBound, upperBound);
    bindLogBoundsToDefaultBounds();
  }

  private void bindLogBoundsToDefaultBounds() {
    // The log bounds are kept in step with the linear bounds so the display mapping never works
    // with stale values.
    logLowerBound.bind(new DoubleBinding() {
      {
        super.bind(new Observable[] {lowerBoundProperty()});
      }

      @Override
      protected double computeValue() {
        return Math.log10(lowerBoundProperty().get());
      }
    });

    logUpperBound.bind(new DoubleBinding() {
      {
        super.bind(new Observable[] {upperBoundProperty()});
      }

      @Override
      protected double computeValue() {
        return Math.log10(upperBoundProperty().get());
      }
    });
  }

  private void validateBounds(double lowerBound, double upperBound)
      throws IllegalLogarithmicRangeException {
    // A lower bound of 0 is rejected as well, since its log10 is negative infinity and breaks the
    // position mapping.
    if (lowerBound <= 0.0 || upperBound <= 0.0 || lowerBound > upperBound) {
      throw new IllegalLogarithmicRangeException(
          "The logarithmic range should be in (0,Double.MAX_VALUE] "
              + "and the lowerBound should be less than the upperBound. "
              + "lowerBound=" + lowerBound + ", upperBound=" + upperBound);
    }
  }

  /**
   * Uses the major tick positions of the last tick values calculation.
   * 
   */
  @Override
  protected List<Number> calculateMinorTickMarks() {
    LinkedList<Number> minorTickMarksPositions = new LinkedList<Number>();
    double minorTickLowerBound = 1d;

    // Relies on calculateTickValues having run first, otherwise this field is still null.
    for (Number majorTickPosition : calculatedTickPositions) {
      double minorTickUpperBound = majorTickPosition.doubleValue();
      double minorTickLowerBoundLog10 =
          Math.floor(Math.log10(minorTickLowerBound));
      // The step is the power of ten of the interval's start, so between 10 and 100 the marks fall
      // at 20, 30, ..., 90.
      for (double minorTickMarkPosition = minorTickLowerBound; minorTickMarkPosition <= minorTickUpperBound; minorTickMarkPosition +=
          Math.pow(10, minorTickLowerBoundLog10)) {
        // Marks that coincide with the major ticks themselves are skipped.
        if (minorTickMarkPosition > minorTickLowerBound
            && minorTickMarkPosition < minorTickUpperBound) {
          minorTickMarksPositions.add(minorTickMarkPosition);
        }
      }
      minorTickLowerBound = minorTickUpperBound;
    }

    return minorTickMarksPositions;
  }

  @Override
  protected List<Number> calculateTickValues(double length, Object range) {
    LinkedList<Number> tickPositions = new LinkedList<Number>();

    if (range != null) {
      double lowerBound = ((double[]) range)[0];
      double upperBound = ((double[]) range)[1];

      // The list holds the lower bound, then every power of ten from floor(log10(lower)) to
      // ceil(log10(upper)), then the upper bound unless it is already the last entry. For 5..500
      // this gives 5, 1, 10, 100, 1000, 500.
      tickPositions.add(lowerBound);
      for (double i =
          Math.floor(Math.log10(lowerBound)); i <= Math
              .ceil(Math.log10(upperBound)); i++) {
        tickPositions.add(Math.pow(10, i));
      }
      if (tickPositions.getLast().doubleValue() != upperBound) {
        tickPositions.add(upperBound);
      }
    }
    // Stored so that calculateMinorTickMarks can reuse the major positions.
    calculatedTickPositions = tickPositions;
    return tickPositions;
  }

  @Override
  protected double[] getRange() {
    return new double[] {getLowerBound(), getUpperBound()};
  }

  @SuppressWarnings("boxing")
  @Override
  protected String getTickMarkLabel(Number value) {
    double exp = Math.log10(value.doubleValue());

    // Exact powers of ten from 10^0 to below 10^10 are labelled as "10" plus a superscript
    // exponent; every other value is formatted as a plain number.
    if (exp % 1 == 0. && exp >= 0 && exp < 10) {
      StringBuilder s = new StringBuilder();

      s.append(10);
      char p = (char) (int) exp;
      switch (p) {
        // Superscript digits are not contiguous in Unicode: 1 is U+00B9, 2 and 3 are U+00B2 and
        // U+00B3, and the remaining digits start at U+2070.
        case 1:
          s.append('\u00B9');
          break;
        case 2:
        case 3:
          s.append((char) ('\u00B0' + p));
          break;
        default:
          s.append((char) ('\u2070' + p));
          break;
      }
      return s.toString();
    } else {
      NumberFormat f = NumberFormat.getInstance();
      f.setMaximumIntegerDigits(10);
      f.setMinimumIntegerDigits(1);
      return f.format(value);
    }
  }

  @Override
  protected void setRange(Object range, boolean animate) {
    if (range != null) {
      double[] rangeProps = (double[]) range;
      double lowerBound = rangeProps[0];
      double upperBound = rangeProps[1];
      setLowerBound(lowerBound);
      setUpperBound(upperBound);
      // Also updates currentLowerBound, a field ValueAxis keeps for its own layout.
      currentLowerBound.set(lowerBound);
    }
  }

  @Override
  public Number getValueForDisplay(double displayPosition) {
    // Values are placed linearly in log10 space between the two log bounds.
    double delta = logUpperBound.get() - logLowerBound.get();
    if (getSide().isVertical()) {
      // On a vertical axis the pixel value grows downward, so the position is inverted: the bottom
      // edge (height) maps to the lower bound.
      return Math.pow(10,
          ((displayPosition - getHeight()) / -getHeight()) * delta
              + logLowerBound.get());
    } else {
      return Math.pow(10, ((displayPosition / getWidth()) * delta)
          + logLowerBound.get());
    }
  }

  @Override
  public double getDisplayPosition(Number value) {
    double delta = logUpperBound.get() - logLowerBound.get();
    double deltaV = Math.log10(value.doubleValue()) - logLowerBound.get();
    if (getSide().isVertical()) {
      // Inverted so that larger values are drawn higher up the axis.
      return (1d - (deltaV / delta)) * getHeight();
    } else {
      return (deltaV / delta) * getWidth();
    }
  }

  /**
   * Exception thrown when the logarithmic range of an axis is invalid.
   *
   */
  public class IllegalLogarithmicRangeException extends RuntimeException {

    private static final long serialVersionUID = 1137554392870211652L;

    public IllegalLogarithmicRangeException(String message) {
      super(message);
    }
  }
}
