/*
 * Stores three double components set once in the constructor; each arithmetic method combines them
 * component by component into a new instance, and getLength and normalize are built on dotProduct.
 */
package com.evberen.common.model.base.vector;

/**
 * An immutable vector in space; the operations return new vectors.
 */
public class Vector3D {

    private final double x;
    private final double y;
    private final double z;

    public Vector3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector3D add(Vector3D other) {
        return new Vector3D(x + other.x, y + other.y, z + other.z);
    }

    public Vector3D subtract(Vector3D other) {
        return new Vector3D(x - other.x, y - other.y, z - other.z);
    }

    public Vector3D multiply(double factor) {
        return new Vector3D(x * factor, y * factor, z * factor);
    }

    public double dotProduct(Vector3D other) {
        return x * other.x + y * other.y + z * other.z;
    }

    /**
     * Right-handed cross product, e.g. (1, 0, 0) crossed with (0, 1, 0) gives (0*0 - 0*1, 0*0 -
     * 1*0, 1*1 - 0*0) = (0, 0, 1).
     */
    public Vector3D crossProduct(Vector3D other) {
        return new Vector3D(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
    }

    /**
     * Euclidean length as the square root of the vector dotted with itself, e.g. (3, 4, 0) gives
     * sqrt(25) = 5.
     */
    public double getLength() {
        return Math.sqrt(dotProduct(this));
    }

    /**
     * The vector of length 1 in the same direction.
     *
     * @throws ArithmeticException for the zero vector
     */
    public Vector3D normalize() {
        double length = getLength();
        // Only an exact zero length is rejected; very short vectors are still scaled by the
        // reciprocal, e.g. (3, 4, 0) becomes roughly (0.6, 0.8, 0).
        if (length == 0) {
            throw new ArithmeticException("Cannot normalize the zero vector");
        }
        return multiply(1.0 / length);
    }

    @Override
    public String toString() {
        return "Vector3D [x=" + x + ", y=" + y + ", z=" + z + "]";
    }

}
