package com.evberen.d3.model.project.venue.slice.d4.acoustic;

/**
 * SPL values in dB, one row per receiver and one column per frequency.
 */
public class SplMatrix {

    private final double[][] data;

    /** A rows x cols matrix of zeros. */
    public SplMatrix(int rows, int cols) {
        this.data = new double[rows][cols];
    }

    /** Holds the given array as it is (rows of equal length), without copying. */
    public SplMatrix(double[][] data) {
        this.data = data;
    }

    /** Deep copy of another matrix. */
    public SplMatrix(SplMatrix original) {
        // Each row is cloned on its own, so the copy shares no arrays with the original. Rows of
        // different lengths keep their lengths.
        this.data = new double[original.data.length][];
        for (int r = 0; r < data.length; r++) {
            data[r] = original.data[r].clone();
        }
    }

    public int getRows() { return data.length; }

    /** Column count of the first row; 0 for an empty matrix. */
    public int getCols() { return data.length > 0 ? data[0].length : 0; }

    /**
     * Only the array's own bounds check applies, so an out-of-range index throws
     * ArrayIndexOutOfBoundsException.
     */
    public double get(int row, int col) { return data[row][col]; }

    public void set(int row, int col, double value) { data[row][col] = value; }

    /** The live array, not a copy. */
    public double[][] getData() { return data; }

    @Override
    public String toString() {
        return "SplMatrix{" + getRows() + "x" + getCols() + "}";
    }
}
