package com.evberen.common.model.spl;

import com.evberen.common.utils.math.MathUtils;

import java.util.Arrays;

/**
 * This class is more or less just an array of double.
 */
public class FreqVector {

    private final double[] values;

    public FreqVector(double[] initialValues) {
        this.values = Arrays.copyOf(initialValues, initialValues.length);
    }

    /**
     * The explicit bounds check makes a negative or too-large index throw
     * IndexOutOfBoundsException with no message.
     */
    public double getValue(int index) {
        if (index >= 0 && index < values.length)
            return values[index];
        else
            throw new IndexOutOfBoundsException();
    }

    public int length() {
        return values.length;
    }

    public double[] toDoubleArray() {
        return Arrays.copyOf(values, values.length);
    }

    /**
     * Each value is narrowed to float, so precision beyond about seven significant digits is lost.
     */
    public float[] toFloatArray() {
        float[] floatArray = new float[values.length];

        for (int i = 0; i < floatArray.length; i++)
            floatArray[i] = (float) values[i];

        return floatArray;
    }

    public double getClosestValue(double value) {
        return MathUtils.getClosestValue(value, values);
    }

    public int getClosestValueIndex(double value) {
        return MathUtils.getClosestValueIndex(value, values);
    }
}
