package com.evberen.common.core.config.types.charts.fr;

/**
 * How the SPL frequency response dialog shows phase: not at all, on a second chart below the
 * magnitude, or over the magnitude chart on its own axis.
 */
public enum SPLFreqResponseChartType
{
    /**
     * toString returns the label, so controls showing a constant display the label, not the name.
     */
    NO_PHASE("No phase"),
    DUAL_PLOT("Dual plot"),
    OVER_PLOT("Over plot");

    private final String label;

    SPLFreqResponseChartType(final String label)
    {
        this.label = label;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
