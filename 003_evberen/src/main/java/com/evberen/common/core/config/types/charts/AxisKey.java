package com.evberen.common.core.config.types.charts;

/**
 * The Y axes a frequency response chart can show. The constant names are stored in the user
 * configuration (see RangeOptionsConvertor); the label is what the axis shows.
 */
public enum AxisKey
{
    /**
     * Renaming a constant loses the axis settings already stored under its old name.
     */
    MAG("Magnitude (dB)"),
    PHS("Phase (deg)");

    private final String label;

    AxisKey(final String label)
    {
        this.label = label;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
