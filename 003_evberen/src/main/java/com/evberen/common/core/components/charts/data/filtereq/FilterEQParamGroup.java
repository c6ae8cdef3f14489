package com.evberen.common.core.components.charts.data.filtereq;

/**
 * Groups of filter EQ parameters shown under a common header. The limiter's parameters carry the
 * group name in their own names (e.g. "XMAX Frequency"), which the header makes redundant.
 */
public enum FilterEQParamGroup
{
    GENERAL("General"),
    VX("VX"),
    TMAX("TMAX"),
    XMAX("XMAX");

    /**
     * Header text, equal to the constant's name for every group except GENERAL.
     */
    private final String name;

    FilterEQParamGroup(final String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
