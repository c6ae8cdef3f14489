/*
 * Static helpers that move data between Java values and the MATLAB Java Builder array types. They
 * wrap doubles, strings, booleans, integers, complex values and commons-math matrices as MWArray
 * instances, and unpack MATLAB results into booleans, integers and complex matrices. The methods
 * share no state and can be called in any order. Every element access on an MWArray uses MATLAB's
 * 1-based indices, and the two index helpers convert between those and Java's 0-based ones.
 */
package com.evberen.d3.core.optcore.utils;

import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.common.utils.math.ComplexSpacialArray;
import com.mathworks.toolbox.javabuilder.MWArray;
import com.mathworks.toolbox.javabuilder.MWCellArray;
import com.mathworks.toolbox.javabuilder.MWCharArray;
import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWLogicalArray;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import java.lang.reflect.Array;
import java.util.List;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.linear.RealMatrix;

public final class MatlabApiUtils {

    private MatlabApiUtils() {
        // utility methods
    }

    /**
     * Shifts each index down by one in place, so MATLAB positions {1, 3} become Java positions {0,
     * 2}; an empty array is left unchanged.
     */
    public static void convertToJavaIndexing(int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            int value = indexes[i];

            indexes[i] = value - 1;
        }
    }

    /**
     * Inverse of convertToJavaIndexing: it adds one to each element in place, so {0, 2} becomes
     * {1, 3}.
     */
    public static void convertToMatlabIndexing(int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            int value = indexes[i];

            indexes[i] = value + 1;
        }
    }

    public static int[] convertToIntArray(double[] array) {
        int[] result = new int[array.length];

        for (int i = 0; i < array.length; i++) {
            double value = array[i];

            // The cast drops the fraction toward zero, so 2.9 gives 2, -1.5 gives -1 and NaN gives
            // 0.
            int intValue = (int) value;

            result[i] = intValue;
        }

        return result;
    }

    /**
     * Returns null, not false, when the result array is empty; otherwise the first result must be
     * an MWLogicalArray or the cast throws ClassCastException.
     */
    public static Boolean extractSingleBoolean(Object[] results) {
        if (results.length > 0) {
            MWLogicalArray resultArray = (MWLogicalArray) results[0];

            // Index 1 is MATLAB's first element, not the second.
            boolean result = resultArray.getBoolean(1);

            return result;
        }

        return null;
    }

    /**
     * Same contract as extractSingleBoolean: null for empty results, and the first result must be
     * an MWNumericArray.
     */
    public static Integer extractSingleInteger(Object[] results) {
        if (results.length > 0) {
            MWNumericArray resultArray = (MWNumericArray) results[0];

            Integer result = resultArray.getInt();

            return result;
        }

        return null;
    }

    public static ComplexSpacialArray extractComplexMatrices(MWNumericArray array) {
        float[] real = array.getFloatData();
        float[] imag = array.getImagFloatData();
        int[] dim = array.getDimensions();

        // A 2-D MATLAB array reports only two dimensions, so it is passed as a stack of one
        // matrix: dimensions {4, 5} become 4 x 5 x 1.
        if (dim.length < 3)
            return new ComplexSpacialArray(real, imag, dim[0], dim[1], 1);
        else
            return new ComplexSpacialArray(real, imag, dim[0], dim[1], dim[2]);
    }

    public static ComplexMatrix extractComplexMatrix(MWNumericArray array) {
        float[][] real = (float[][]) array.toFloatArray();

        float[][] imag;

        // An IllegalArgumentException here is taken to mean the array has no imaginary part, and
        // an all-zero imaginary matrix of the real part's shape is used instead; this needs real
        // to have at least one row.
        try {
            imag = (float[][]) array.toImagFloatArray();
        } catch (IllegalArgumentException e) {
            imag = new float[real.length][real[0].length];
        }

        return new ComplexMatrix(real, imag);
    }

    public static Complex[][] extractComplexMatrix(MWCellArray array) {
        int[] dimensions = array.getDimensions();

        int rowsCount = dimensions[0];

        int columnsCount = dimensions[1];

        Complex[][] result = new Complex[rowsCount][columnsCount];

        for (int i = 0; i < rowsCount; i++) {
            for (int j = 0; j < columnsCount; j++) {
                int[] is = {i + 1, j + 1};

                // FIXME rewrite cell array parsing
            }
        }

        return result;
    }

    /**
     * Sizes the 3-D MATLAB array from the first matrix and its first row, so every matrix must be
     * non-empty and share those sizes. Each value is written at 1-based indices, so array[0][2][1]
     * lands at (1, 3, 2).
     */
    public static MWNumericArray convertComplexMatrices(Complex[][][] array) {
        int matricesCount = array.length;
        int rowsCount = array[0].length;
        int columnsCount = array[0][0].length;

        Double[][][] real = new Double[matricesCount][rowsCount][columnsCount];
        Double[][][] imag = new Double[matricesCount][rowsCount][columnsCount];

        MWNumericArray result = new MWNumericArray(real, imag, MWClassID.DOUBLE);

        for (int i = 0; i < array.length; i++) {
            Complex[][] matrix = array[i];

            for (int j = 0; j < matrix.length; j++) {
                Complex[] row = matrix[j];

                for (int k = 0; k < row.length; k++) {
                    Complex value = row[k];

                    int[] indexes = {i + 1, j + 1, k + 1};

                    result.set(indexes, value.getReal());
                    result.setImag(indexes, value.getImaginary());
                }
            }
        }

        return result;
    }

    /**
     * 2-D counterpart of convertComplexMatrices: the size comes from the row count and the first
     * row's length, and element [i][j] is written at MATLAB position (i+1, j+1).
     */
    public static MWNumericArray convertComplexMatrix(Complex[][] array) {
        int rowCount = array.length;
        int columnsCount = array[0].length;

        Double[][] real = new Double[rowCount][columnsCount];
        Double[][] imag = new Double[rowCount][columnsCount];

        MWNumericArray result = new MWNumericArray(real, imag, MWClassID.DOUBLE);

        for (int i = 0; i < rowCount; i++) {
            Complex[] matrix = array[i];

            for (int j = 0; j < matrix.length; j++) {
                Complex value = matrix[j];

                int[] indexes = {i + 1, j + 1};

                result.set(indexes, value.getReal());
                result.setImag(indexes, value.getImaginary());
            }
        }

        return result;
    }

    /**
     * Packs the list into a 4 x 4 x N array with the list index as the third dimension, so matrix
     * i fills data[..][..][i]. Larger matrices throw ArrayIndexOutOfBoundsException, and smaller
     * ones leave zeros in the unused cells.
     */
    public static MWNumericArray convertMatrices(List<RealMatrix> matrices) {
        double[][][] data = new double[4][4][matrices.size()];

        for (int i = 0; i < matrices.size(); i++) {
            RealMatrix matrix = matrices.get(i);

            for (int j = 0; j < matrix.getColumnDimension(); j++) {
                for (int k = 0; k < matrix.getRowDimension(); k++) {
                    data[j][k][i] = matrix.getEntry(j, k);
                }
            }
        }

        return new MWNumericArray(data, MWClassID.DOUBLE);
    }

    public static MWNumericArray convertMatrix(RealMatrix matrix) {
        double[][] data = matrix.getData();

        return new MWNumericArray(data, MWClassID.DOUBLE);
    }

    /**
     * Picks the MATLAB type from the runtime class; anything not handled below, including arrays
     * of other element types, ends in IllegalArgumentException.
     */
    public static MWArray convertObject(Object object) {
        if (object.getClass().isArray()) {
            // Only the first element decides the array's type, so an empty array throws
            // ArrayIndexOutOfBoundsException here. Array.get boxes primitives, so both double[]
            // and Double[] take the Double branch.
            Object firstElement = Array.get(object, 0);

            if (firstElement instanceof Double) {
                return new MWNumericArray(object, MWClassID.DOUBLE);
            }

            if (firstElement instanceof Complex) {
                // The cast needs an object array such as Complex[]; the values are split into
                // parallel real and imaginary arrays.
                Object[] complexArray = (Object[]) object;

                Double[] realArray = new Double[complexArray.length];
                Double[] imagArray = new Double[complexArray.length];

                for (int i = 0; i < complexArray.length; i++) {
                    Complex complex = (Complex) complexArray[i];

                    realArray[i] = complex.getReal();
                    imagArray[i] = complex.getImaginary();
                }

                MWNumericArray result = new MWNumericArray(realArray, imagArray);

                return result;
            }
        } else {
            if (object instanceof Double) {
                return new MWNumericArray(((Double) object).doubleValue(), MWClassID.DOUBLE);
            }

            if (object instanceof String) {
                return new MWCharArray((String) object);
            }

            if (object instanceof Boolean) {
                return new MWLogicalArray((Boolean) object);
            }

            if (object instanceof Integer) {
                // The target type is INT16, whose range is -32768 to 32767.
                return new MWNumericArray(((Integer) object).intValue(), MWClassID.INT16);
            }
        }

        throw new IllegalArgumentException("No suitable type to conversion!!!");
    }
}
