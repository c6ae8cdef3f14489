package com.evberen.common.utils.math.datasets;

/**
 * One point of a chart series with numbers of any kind.
 */
public class NumberDataSet {

    private final Number x;
    private final Number y;

    /**
     * Neither value is checked, so either may be null. Mixed kinds such as Integer and Double are
     * kept as given.
     */
    public NumberDataSet(Number x, Number y) {
        this.x = x;
        this.y = y;
    }

    public Number getX() {
        return x;
    }

    public Number getY() {
        return y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }

}
