// Stand-in for com.mathworks.toolbox.javabuilder.MWArray of the MATLAB Runtime Java API, which can't
// be had here. Base of the MATLAB array handles: dimensions (MATLAB order, at least two, trailing
// singletons dropped), 1-based element access, column-major data and idempotent disposal. Each handle
// owns its data: putting an array into a cell or struct stores a handle of its own, so disposing
// one handle never affects another.
package com.mathworks.toolbox.javabuilder;

import java.util.Arrays;

public abstract class MWArray {

    private int[] dims;
    private boolean disposed;

    MWArray(int[] dims) {
        this.dims = normalise(dims);
    }

    /**
     * Disposes an array handle, or every handle inside an Object[] (recursively); null and other
     * objects are skipped. Never throws.
     */
    public static void disposeArray(Object object) {
        if (object instanceof MWArray) {
            ((MWArray) object).dispose();
        } else if (object instanceof Object[]) {
            for (Object element : (Object[]) object) {
                disposeArray(element);
            }
        }
    }

    /** Releases the data of this handle; later calls do nothing. */
    public void dispose() {
        if (!disposed) {
            disposed = true;
            release();
        }
    }

    public int[] getDimensions() {
        checkLive();
        return dims.clone();
    }

    public int numberOfElements() {
        checkLive();
        int n = 1;
        for (int d : dims) {
            n *= d;
        }
        return n;
    }

    /** The element at a 1-based column-major index, boxed. */
    public abstract Object get(int index);

    /** All elements in column-major order, as a primitive array of the array's class. */
    public abstract Object getData();

    /** Drops the data held by this handle. */
    abstract void release();

    /** A new handle on the same values, owned separately. */
    abstract MWArray sharedCopy();

    /** The value as plain Java data (nested arrays, String), as MWCellArray.get returns it. */
    abstract Object toJava();

    void checkLive() {
        if (disposed) {
            throw new IllegalStateException("The MWArray has been disposed.");
        }
    }

    /** 0-based offset of a 1-based linear index, checked against the element count. */
    int offset(int oneBasedIndex) {
        int n = numberOfElements();
        if (oneBasedIndex < 1 || oneBasedIndex > n) {
            throw new ArrayIndexOutOfBoundsException("Index " + oneBasedIndex + " exceeds array bounds (1.." + n + ")");
        }
        return oneBasedIndex - 1;
    }

    /** 0-based column-major offset of 1-based subscripts (one per dimension; missing ones are 1). */
    int offset(int[] oneBasedSubscripts) {
        checkLive();
        int offset = 0;
        int stride = 1;
        for (int k = 0; k < Math.max(dims.length, oneBasedSubscripts.length); k++) {
            int size = k < dims.length ? dims[k] : 1;
            int sub = k < oneBasedSubscripts.length ? oneBasedSubscripts[k] : 1;
            if (sub < 1 || sub > size) {
                throw new ArrayIndexOutOfBoundsException("Subscript " + Arrays.toString(oneBasedSubscripts)
                        + " exceeds dimensions " + Arrays.toString(dims));
            }
            offset += (sub - 1) * stride;
            stride *= size;
        }
        return offset;
    }

    String sizeText() {
        StringBuilder text = new StringBuilder();
        for (int k = 0; k < dims.length; k++) {
            text.append(k == 0 ? "" : "x").append(dims[k]);
        }
        return text.toString();
    }

    static int[] normalise(int[] dims) {
        int n = dims.length;
        while (n > 2 && dims[n - 1] == 1) {
            n--;
        }
        int[] result = new int[Math.max(2, n)];
        Arrays.fill(result, 1);
        for (int k = 0; k < n; k++) {
            if (dims[k] < 0) {
                throw new IllegalArgumentException("Negative dimension " + dims[k]);
            }
            result[k] = dims[k];
        }
        return result;
    }

    /** Converts what a caller hands to a cell or struct into a handle of its own. */
    static MWArray fromJava(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof MWArray) {
            return ((MWArray) value).sharedCopy();
        }
        if (value instanceof String || value instanceof Character || value instanceof char[]) {
            return new MWCharArray(value);
        }
        if (value instanceof Boolean || value instanceof boolean[] || value instanceof boolean[][]) {
            return new MWLogicalArray(value);
        }
        return new MWNumericArray(value, MWClassID.DOUBLE);
    }
}
