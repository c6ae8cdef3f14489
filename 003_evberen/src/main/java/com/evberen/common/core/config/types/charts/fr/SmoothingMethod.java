package com.evberen.common.core.config.types.charts.fr;

/**
 * Fractional octave smoothing of a frequency response. N is the octave fraction denominator
 * (1/N octave); 0 means no smoothing.
 */
public enum SmoothingMethod
{
    /**
     * NONE has N 0, so 1/N is not defined for it. Every other constant's N matches its label.
     */
    NONE(0, "None"),
    OCTAVE(1, "1/1 oct"),
    THIRD_OCTAVE(3, "1/3 oct"),
    SIXTH_OCTAVE(6, "1/6 oct"),
    TWELFTH_OCTAVE(12, "1/12 oct");

    private final int n;

    private final String label;

    SmoothingMethod(final int n, final String label)
    {
        this.n = n;
        this.label = label;
    }

    public int getN()
    {
        return n;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
