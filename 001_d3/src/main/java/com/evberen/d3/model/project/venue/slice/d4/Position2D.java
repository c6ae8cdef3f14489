package com.evberen.d3.model.project.venue.slice.d4;

/**
 * An immutable position in a section plane: x along the plane, z vertical.
 */
public final class Position2D {

    private final double x;
    private final double z;

    public Position2D(double x, double z) {
        this.x = x;
        this.z = z;
    }

    public double getX() { return x; }

    public double getZ() { return z; }

    /** Euclidean distance to the other position. */
    public double distanceTo(Position2D other) {
        // Math.hypot avoids the overflow that squaring large differences could cause. For example,
        // (0,0) to (3,4) gives 5.
        return Math.hypot(x - other.x, z - other.z);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof Position2D that) {
            return Double.compare(x, that.x) == 0 && Double.compare(z, that.z) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals, since both rely on Double's bit-based comparison: 0.0 and -0.0 differ,
        // and NaN equals NaN.
        return 31 * Double.hashCode(x) + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "Position2D{x=" + x + ", z=" + z + "}";
    }
}
