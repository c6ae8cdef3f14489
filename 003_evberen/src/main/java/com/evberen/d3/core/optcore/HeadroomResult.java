/*
 * Holds a headroom result: a system headroom value, the limiting channel number and per-channel
 * headroom levels. The array passed in is stored and returned as is, so changes to it show
 * through.
 */
package com.evberen.d3.core.optcore;

public class HeadroomResult
{
    private final double systemHeadroom;
    private final int limitingChannel;
    private final double[] headroomLevels;

    public HeadroomResult(double systemHeadroom, int limitingChannel, double[] headroomLevels)
    {
        this.systemHeadroom = systemHeadroom;
        this.limitingChannel = limitingChannel;
        this.headroomLevels = headroomLevels;
    }

    public double getSystemHeadroom()
    {
        return systemHeadroom;
    }

    public int getLimitingChannel()
    {
        return limitingChannel;
    }

    public double[] getHeadroomLevels()
    {
        return headroomLevels;
    }
}
