package com.evberen.common.utils.math;

/**
 * A mutable point in space; a new point is at the origin.
 */
public class Point3D {

    /**
     * The fields start at zero. The setters change the point in place, so every holder of the same
     * instance sees the change.
     */
    private double x;
    private double y;
    private double z;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    @Override
    public String toString() {
        return "Point3D [x=" + x + ", y=" + y + ", z=" + z + "]";
    }

}
