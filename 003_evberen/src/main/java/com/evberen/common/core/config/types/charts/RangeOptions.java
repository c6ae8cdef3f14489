package com.evberen.common.core.config.types.charts;

/**
 * Scaling of one Y axis of a chart: automatic, or fixed bounds with a tick unit.
 */
public class RangeOptions
{
    /** Lowest value the dB axis bounds can be set to. */
    public static final double MIN_DB = 0.0;

    /** Highest value the dB axis bounds can be set to. */
    public static final double MAX_DB = 200.0;

    /** Default lower bound of the dB axis (the same as the user configuration default). */
    public static final double DEFAULT_MIN_DB = 60.0;

    /** Default upper bound of the dB axis (the same as the user configuration default). */
    public static final double DEFAULT_MAX_DB = 115.0;

    /**
     * Every field is final and set once, so a change of scaling means a new RangeOptions.
     */
    private final AxisKey axisKey;

    private final boolean autoRange;

    private final double lowerBound;

    private final double upperBound;

    private final double tickUnit;

    /**
     * Stores the values as given. The bounds are not checked against MIN_DB and MAX_DB or against
     * each other.
     */
    public RangeOptions(final AxisKey axisKey, final boolean autoRange, final double lowerBound,
            final double upperBound, final double tickUnit)
    {
        this.axisKey = axisKey;
        this.autoRange = autoRange;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.tickUnit = tickUnit;
    }

    public AxisKey getAxisKey()
    {
        return axisKey;
    }

    public boolean isAutoRange()
    {
        return autoRange;
    }

    public double getLowerBound()
    {
        return lowerBound;
    }

    public double getUpperBound()
    {
        return upperBound;
    }

    public double getTickUnit()
    {
        return tickUnit;
    }

    @Override
    public String toString()
    {
        return "RangeOptions [axisKey=" + axisKey + ", autoRange=" + autoRange + ", lowerBound=" + lowerBound
                + ", upperBound=" + upperBound + ", tickUnit=" + tickUnit + "]";
    }
}
