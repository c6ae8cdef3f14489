package com.evberen.common.ui.components.charts;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Side;
import javafx.scene.chart.ValueAxis;

/**
 * A linear number axis whose range can be computed for given bounds and set from outside.
 * A range is an {@code Object[]} of {lower bound, upper bound, tick unit, scale, number format pattern},
 * as {@link #getRange()}, {@link #setRange(Object, boolean)} and {@link #autoRange(double, double, double, double, boolean)}
 * exchange it.
 */
public class ConfigurableRangingNumberAxis extends ValueAxis<Number> {

  /** Tick unit steps tried, times powers of ten. */
  private static final double[] TICK_STEPS = { 1.0, 2.0, 2.5, 5.0 };

  /**
   * The range is redrawn only when auto-ranging is off; in auto mode the next autoRange call picks
   * the unit and replaces whatever was set here.
   */
  private final DoubleProperty tickUnit = new SimpleDoubleProperty(this, "tickUnit", 5.0) {
    @Override
    protected void invalidated() {
      if (!isAutoRanging()) {
        invalidateRange();
        requestAxisLayout();
      }
    }
  };

  /**
   * The DecimalFormat pattern for tick labels when no formatter is set; only setRange changes it.
   */
  private String currentFormat = "0";

  /**
   * An auto-ranging axis.
   */
  public ConfigurableRangingNumberAxis() {
    super();
  }

  /**
   * An axis with fixed bounds.
   */
  public ConfigurableRangingNumberAxis(double lowerBound, double upperBound, double tickUnit) {
    super(lowerBound, upperBound);
    setTickUnit(tickUnit);
  }

  public double getTickUnit() {
    return tickUnit.get();
  }

  public void setTickUnit(double value) {
    tickUnit.set(value);
  }

  public DoubleProperty tickUnitProperty() {
    return tickUnit;
  }

  /**
   * The side the axis is drawn on; LEFT when none is set.
   */
  public Side getAxisEffectiveSide() {
    Side side = getSide();
    return side == null ? Side.LEFT : side;
  }

  /**
   * The current range: {lower, upper, tick unit, scale, format pattern}.
   */
  @Override
  public Object getRange() {
    return new Object[] { getLowerBound(), getUpperBound(), getTickUnit(), getScale(), currentFormat };
  }

  /**
   * Sets a range made by {@link #getRange()} or {@link #autoRange(double, double, double, double, boolean)}.
   */
  @Override
  public void setRange(Object range, boolean animate) {
    // Expects the five entries in the order getRange builds them, with boxed Doubles; an Integer
    // in a number slot throws ClassCastException.
    Object[] r = (Object[]) range;
    double lower = (double) r[0];
    double upper = (double) r[1];
    double unit = (double) r[2];
    double scale = (double) r[3];
    currentFormat = (String) r[4];
    setLowerBound(lower);
    setUpperBound(upper);
    tickUnit.set(unit);
    setScale(scale);
    // ValueAxis maps values to pixels from currentLowerBound and the scale, so it has to follow
    // the new lower bound.
    currentLowerBound.set(lower);
  }

  @Override
  protected Object autoRange(double minValue, double maxValue, double length, double labelSize) {
    return autoRange(minValue, maxValue, length, labelSize, false);
  }

  /**
   * Computes a range for the values that leaves room for the tick labels.
   *
   * @param minValue    smallest value to show
   * @param maxValue    largest value to show
   * @param length      axis length in pixels
   * @param labelSize   room one tick label needs along the axis, in pixels
   * @param exactBounds true to keep the bounds as given, false to round them out to whole tick units
   */
  public Object autoRange(double minValue, double maxValue, double length, double labelSize, boolean exactBounds) {
    if (minValue > maxValue) {
      double t = minValue;
      minValue = maxValue;
      maxValue = t;
    }
    // Equal values are widened by 1 each way so the span is never zero, e.g. 3..3 becomes 2..4.
    if (minValue == maxValue) {
      minValue -= 1.0;
      maxValue += 1.0;
    }
    double span = maxValue - minValue;
    // A label size below 1 counts as 1, and at least 2 ticks are allowed. For example, length 400
    // and label size 30 allow 13 ticks. A span of 3..97 then gives a raw unit of 94/13 ≈ 7.2, a
    // unit of 10 and bounds 0..100.
    int maxTicks = (int) Math.max(2, Math.floor(length / Math.max(1.0, labelSize)));
    double unit = niceTickUnit(span / maxTicks);

    double lower = exactBounds ? minValue : Math.floor(minValue / unit) * unit;
    double upper = exactBounds ? maxValue : Math.ceil(maxValue / unit) * unit;
    // A zero length keeps the current scale, because calculateNewScale would divide by it.
    double scale = length > 0 ? calculateNewScale(length, lower, upper) : getScale();
    return new Object[] { lower, upper, unit, scale, formatFor(unit) };
  }

  @Override
  protected List<Number> calculateTickValues(double length, Object range) {
    Object[] r = (Object[]) range;
    double lower = (double) r[0];
    double upper = (double) r[1];
    double unit = (double) r[2];
    List<Number> ticks = new ArrayList<>();
    if (unit <= 0 || upper < lower) {
      return ticks;
    }
    double first = Math.ceil(lower / unit) * unit;
    // The 1e-9 unit tolerance keeps the tick at the upper bound despite accumulated rounding. The
    // cap of about 1000 ticks stops a tiny unit from running away.
    for (double value = first; value <= upper + unit * 1e-9; value += unit) {
      // A value within rounding of zero is written as 0.0, so its label does not show a tiny or
      // negative number.
      ticks.add(Math.abs(value) < unit * 1e-9 ? 0.0 : value);
      if (ticks.size() > 1000) {
        break;
      }
    }
    return ticks;
  }

  @Override
  protected List<Number> calculateMinorTickMarks() {
    List<Number> minorTicks = new ArrayList<>();
    double unit = getTickUnit();
    // A minor tick count below 1 counts as 1. Minor ticks also fall on the major tick positions.
    int count = Math.max(1, getMinorTickCount());
    double minorUnit = unit / count;
    if (minorUnit <= 0) {
      return minorTicks;
    }
    double lower = getLowerBound();
    double upper = getUpperBound();
    double first = Math.ceil(lower / minorUnit) * minorUnit;
    for (double value = first; value <= upper && minorTicks.size() <= 10000; value += minorUnit) {
      minorTicks.add(value);
    }
    return minorTicks;
  }

  @Override
  protected String getTickMarkLabel(Number value) {
    if (getTickLabelFormatter() != null) {
      return getTickLabelFormatter().toString(value);
    }
    return new DecimalFormat(currentFormat).format(value);
  }

  /** Smallest step of 1, 2, 2.5 or 5 times a power of ten that is at least the given one. */
  private static double niceTickUnit(double rawUnit) {
    // Zero, negative, NaN and infinite units fall back to 1.0.
    if (rawUnit <= 0 || !Double.isFinite(rawUnit)) {
      return 1.0;
    }
    // Example: a raw unit of 0.37 gives a magnitude of 0.1, and the first step at least 0.37 is
    // 0.5. A raw unit of 7.2 passes every step and reaches 10.
    double magnitude = Math.pow(10.0, Math.floor(Math.log10(rawUnit)));
    for (double step : TICK_STEPS) {
      if (step * magnitude >= rawUnit) {
        return step * magnitude;
      }
    }
    return 10.0 * magnitude;
  }

  /** A number format with as many decimals as the tick unit needs. */
  private static String formatFor(double unit) {
    int decimals = 0;
    double u = unit;
    // Counts decimals up to 6, e.g. 0.25 gives "0.00" and 10 gives "0".
    while (decimals < 6 && Math.abs(u - Math.rint(u)) > 1e-9) {
      u *= 10.0;
      decimals++;
    }
    return decimals == 0 ? "0" : "0." + "0".repeat(decimals);
  }
}
