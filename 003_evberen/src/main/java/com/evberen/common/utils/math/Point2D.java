/*
 * Holds an immutable pair of plane coordinates: the constructor sets both once, and the getters
 * and toString only read them.
 */
package com.evberen.common.utils.math;

/**
 * A point in a plane.
 */
public class Point2D {

    private final double x;
    private final double y;

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Point2D [x=" + x + ", y=" + y + "]";
    }

}
