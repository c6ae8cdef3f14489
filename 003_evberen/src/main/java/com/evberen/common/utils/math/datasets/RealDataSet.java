package com.evberen.common.utils.math.datasets;

/**
 * One point of a real curve, e.g. a frequency and a level in dB.
 */
public class RealDataSet {

    private final Double x;
    private final Double y;

    public RealDataSet(double x, double y) {
        // Taken as primitives, so getX and getY never return null, though they return boxed
        // Doubles.
        this.x = x;
        this.y = y;
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }

}
