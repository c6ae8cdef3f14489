package com.evberen.common.utils.math;

/**
 * A matrix of complex numbers kept as two float matrices of the same shape, the real and the
 * imaginary parts, indexed [row][column].
 */
public class ComplexMatrix {

    private final float[][] real;
    private final float[][] imag;

    /**
     * A zero matrix of the given size.
     */
    public ComplexMatrix(int rows, int columns) {
        this.real = new float[rows][columns];
        this.imag = new float[rows][columns];
    }

    /**
     * A zero matrix sized by the first two of the given dimensions, e.g. {receivers, frequencies,
     * sources} gives receivers x frequencies.
     */
    public ComplexMatrix(int[] dimensions) {
        // Only the first two entries count: {4, 512, 3} gives 4 x 512. Fewer than two entries
        // throws.
        this(dimensions[0], dimensions[1]);
    }

    /**
     * Wraps the given parts (not copied).
     */
    public ComplexMatrix(float[][] real, float[][] imag) {
        // The two shapes are not checked against each other.
        this.real = real;
        this.imag = imag;
    }

    /**
     * Returns the stored array; writes to it change the matrix.
     */
    public float[][] getReal() {
        return real;
    }

    public float[][] getImag() {
        return imag;
    }

}
