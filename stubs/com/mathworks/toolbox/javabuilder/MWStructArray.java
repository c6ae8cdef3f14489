// Stand-in for com.mathworks.toolbox.javabuilder.MWStructArray of the MATLAB Runtime Java API, which
// can't be had here. A MATLAB struct array with named fields in declaration order. A field is read by
// name and element, or by linear position: index k of an m-field struct is field ((k-1) mod m)+1 of
// element ((k-1) div m)+1, so in a 1x1 struct index k is the k-th field. An unset field reads as [].
package com.mathworks.toolbox.javabuilder;

import java.util.Arrays;

public class MWStructArray extends MWArray {

    private final String[] fieldNames;
    /** [element][field] */
    private MWArray[][] values;

    public MWStructArray(int rows, int cols, String[] fieldNames) {
        this(new int[]{rows, cols}, fieldNames);
    }

    private MWStructArray(int[] dims, String[] fieldNames) {
        super(dims);
        if (new java.util.HashSet<>(Arrays.asList(fieldNames)).size() != fieldNames.length) {
            throw new IllegalArgumentException("Duplicate field name in " + Arrays.toString(fieldNames));
        }
        this.fieldNames = fieldNames.clone();
        this.values = new MWArray[numberOfElements()][fieldNames.length];
    }

    public String[] fieldNames() {
        checkLive();
        return fieldNames.clone();
    }

    /** Stores a handle of its own of the value (an MWArray, or Java data converted as MATLAB does). */
    public void set(String fieldName, int index, Object value) {
        int element = offset(index);
        int field = fieldIndex(fieldName);
        MWArray old = values[element][field];
        values[element][field] = fromJava(value);
        if (old != null) {
            old.dispose();
        }
    }

    public MWArray getField(String fieldName, int index) {
        return read(offset(index), fieldIndex(fieldName));
    }

    public MWArray getField(int index) {
        checkLive();
        int linear = index - 1;
        if (fieldNames.length == 0 || linear < 0 || linear >= values.length * fieldNames.length) {
            throw new ArrayIndexOutOfBoundsException("Field index " + index + " exceeds the struct's "
                    + values.length * fieldNames.length + " fields");
        }
        return read(linear / fieldNames.length, linear % fieldNames.length);
    }

    @Override
    public Object get(int index) {
        return getField(index).toJava();
    }

    @Override
    public Object getData() {
        checkLive();
        Object[] data = new Object[values.length * fieldNames.length];
        for (int k = 0; k < data.length; k++) {
            data[k] = get(k + 1);
        }
        return data;
    }

    @Override
    public String toString() {
        checkLive();
        return sizeText() + " struct with fields " + String.join(", ", fieldNames);
    }

    @Override
    void release() {
        for (MWArray[] element : values) {
            disposeArray(element);
        }
        values = null;
    }

    @Override
    MWArray sharedCopy() {
        checkLive();
        MWStructArray copy = new MWStructArray(getDimensions(), fieldNames);
        for (int e = 0; e < values.length; e++) {
            for (int f = 0; f < fieldNames.length; f++) {
                copy.values[e][f] = values[e][f] == null ? null : values[e][f].sharedCopy();
            }
        }
        return copy;
    }

    @Override
    Object toJava() {
        return sharedCopy();
    }

    private MWArray read(int element, int field) {
        checkLive();
        MWArray value = values[element][field];
        return value == null ? MWNumericArray.newInstance(new int[]{0, 0}, MWClassID.DOUBLE, MWComplexity.REAL) : value.sharedCopy();
    }

    private int fieldIndex(String fieldName) {
        checkLive();
        for (int f = 0; f < fieldNames.length; f++) {
            if (fieldNames[f].equals(fieldName)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Reference to non-existent field '" + fieldName + "'.");
    }
}
