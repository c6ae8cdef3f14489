package com.evberen.common.utils.math;

/**
 * A three-dimensional array of complex numbers (e.g. receivers x frequencies x sources) kept as two
 * flat float arrays in column-major order, as MATLAB stores them: element (x, y, z) is at
 * x + y * dimX + z * dimX * dimY.
 */
public class ComplexSpacialArray {

    private final float[] real;
    private final float[] imag;
    private final int dimX;
    private final int dimY;
    private final int dimZ;

    public ComplexSpacialArray(float[] real, float[] imag, int dimX, int dimY, int dimZ) {
        // E.g. 2 x 3 x 4 gives 24, the length both arrays must have.
        int size = dimX * dimY * dimZ;
        if (real.length != size || imag.length != size) {
            throw new IllegalArgumentException(String.format(
                    "Data of length %d/%d does not fit dimensions %d x %d x %d",
                    real.length, imag.length, dimX, dimY, dimZ));
        }
        this.real = real;
        this.imag = imag;
        this.dimX = dimX;
        this.dimY = dimY;
        this.dimZ = dimZ;
    }

    public int[] getDimensions() {
        // A new array each call, so changing it does not resize this array.
        return new int[] {dimX, dimY, dimZ};
    }

    public int getDimensionX() {
        return dimX;
    }

    public int getDimensionY() {
        return dimY;
    }

    public int getDimensionZ() {
        return dimZ;
    }

    public float getRealValue(int x, int y, int z) {
        return real[index(x, y, z)];
    }

    public float getImagValue(int x, int y, int z) {
        return imag[index(x, y, z)];
    }

    public void setRealValue(int x, int y, int z, float value) {
        real[index(x, y, z)] = value;
    }

    public void setImagValue(int x, int y, int z, float value) {
        imag[index(x, y, z)] = value;
    }

    /**
     * The flat column-major real parts (not a copy).
     */
    public float[] getRealArray() {
        return real;
    }

    /**
     * The flat column-major imaginary parts (not a copy).
     */
    public float[] getImagArray() {
        return imag;
    }

    private int index(int x, int y, int z) {
        // With 2 x 3 x 4, (1, 2, 3) gives 1 + 2*2 + 3*6 = 23, the last element. Coordinates are
        // not checked one by one: an x past dimX lands in the next y, and only an index outside
        // the whole array throws.
        return x + y * dimX + z * dimX * dimY;
    }

}
