package com.evberen.common.utils.math.datasets;

import org.apache.commons.math3.complex.Complex;

/**
 * One point of a complex curve: a real x (e.g. a frequency in Hz) and a complex y (e.g. a response).
 */
public class ComplexDataSet {

    private final Double x;
    private final Complex y;

    public ComplexDataSet(double x, Complex y) {
        // Taken as a primitive, so getX never returns null. The value y is not checked.
        this.x = x;
        this.y = y;
    }

    public Double getX() {
        return x;
    }

    public Complex getY() {
        return y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }

}
