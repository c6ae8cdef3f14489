// Stand-in for com.mathworks.toolbox.javabuilder.MWNumericArray of the MATLAB Runtime Java API, which
// can't be had here. A real or complex numeric array of one MATLAB class. Java data maps to MATLAB
// as T[n] -> 1xn, T[a][b] -> axb, T[a][b][c] -> axbxc (element (i,j,k) = data[i][j][k]); values are
// kept column-major (offset i + a*(j + b*k)), in single precision for SINGLE and double otherwise,
// rounded/saturated to the class (int16, uint8). A null data argument gives the empty 0x0 array.
package com.mathworks.toolbox.javabuilder;

import java.lang.reflect.Array;

public class MWNumericArray extends MWArray {

    private final MWClassID classId;
    /** double[] or float[] (SINGLE), column-major. */
    private Object re;
    /** Same type as re, or null for a real array. */
    private Object im;
    /** False once another handle shares re/im: the next write copies them first. */
    private boolean exclusive = true;

    public MWNumericArray(Object data, MWClassID classId) {
        this(shapeOf(data), classId, flatten(data, classId), null);
    }

    public MWNumericArray(Object realData, Object imagData, MWClassID classId) {
        this(shapeOf(realData), classId, flatten(realData, classId), flatten(imagData, classId));
        if (!java.util.Arrays.equals(shapeOf(realData), shapeOf(imagData))) {
            throw new IllegalArgumentException("Real and imaginary parts differ in size");
        }
    }

    public MWNumericArray(Object realData, Object imagData) {
        this(realData, imagData, MWClassID.DOUBLE);
    }

    private MWNumericArray(int[] dims, MWClassID classId, Object re, Object im) {
        super(dims);
        this.classId = classId == null ? MWClassID.DOUBLE : classId;
        this.re = re;
        this.im = im;
    }

    /** An array of the given size filled with zeros. */
    public static MWNumericArray newInstance(int[] dims, MWClassID classId, MWComplexity complexity) {
        int n = count(dims);
        Object re = storage(classId, n);
        return new MWNumericArray(dims, classId, re, complexity == MWComplexity.COMPLEX ? storage(classId, n) : null);
    }

    /** An array of the given size from flat column-major data (any primitive array or Number[]). */
    public static MWNumericArray newInstance(int[] dims, Object realData, MWClassID classId) {
        return newInstance(dims, realData, null, classId);
    }

    /** A complex array of the given size from flat column-major real and imaginary data. */
    public static MWNumericArray newInstance(int[] dims, Object realData, Object imagData, MWClassID classId) {
        int n = count(dims);
        Object re = flatCopy(realData, classId, n);
        Object im = imagData == null ? null : flatCopy(imagData, classId, n);
        return new MWNumericArray(dims, classId, re, im);
    }

    public MWComplexity complexity() {
        checkLive();
        return im == null ? MWComplexity.REAL : MWComplexity.COMPLEX;
    }

    // ---- scalar access (first element) ----

    public int getInt() {
        return (int) value(re, offset(1));
    }

    public float getFloat() {
        return (float) value(re, offset(1));
    }

    public double getDouble() {
        return value(re, offset(1));
    }

    @Override
    public Object get(int index) {
        double v = value(re, offset(index));
        switch (classId) {
            case SINGLE:
                return (float) v;
            case INT16:
                return (short) v;
            case UINT8:
                return (byte) v;
            default:
                return v;
        }
    }

    // ---- flat column-major data ----

    @Override
    public Object getData() {
        checkLive();
        switch (classId) {
            case SINGLE:
                return getFloatData();
            case INT16:
                short[] shorts = new short[length(re)];
                for (int i = 0; i < shorts.length; i++) {
                    shorts[i] = (short) value(re, i);
                }
                return shorts;
            case UINT8:
                return getByteData();
            default:
                return getDoubleData();
        }
    }

    public double[] getDoubleData() {
        checkLive();
        return toDoubles(re);
    }

    public double[] getImagDoubleData() {
        return toDoubles(imag());
    }

    public float[] getFloatData() {
        checkLive();
        return toFloats(re);
    }

    public float[] getImagFloatData() {
        return toFloats(imag());
    }

    public int[] getIntData() {
        checkLive();
        int[] ints = new int[length(re)];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = (int) value(re, i);
        }
        return ints;
    }

    /** The values as bytes (uint8 255 comes back as (byte) -1), e.g. the UTF-8 bytes of a text. */
    public byte[] getByteData() {
        checkLive();
        byte[] bytes = new byte[length(re)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (int) value(re, i);
        }
        return bytes;
    }

    // ---- nested Java arrays ----

    /** double[rows][cols] for a 2-D array, double[a][b][c] for a 3-D one. */
    public Object toDoubleArray() {
        checkLive();
        return nest(re, getDimensions(), false);
    }

    /** float[rows][cols] for a 2-D array, float[a][b][c] for a 3-D one. */
    public Object toFloatArray() {
        checkLive();
        return nest(re, getDimensions(), true);
    }

    /** Throws IllegalArgumentException for a real array, which has no imaginary part. */
    public Object toImagFloatArray() {
        return nest(imag(), getDimensions(), true);
    }

    // ---- element writes ----

    public void set(int[] oneBasedSubscripts, double value) {
        int offset = offset(oneBasedSubscripts);
        takeOwnership();
        put(re, offset, classId.coerce(value));
    }

    public void setImag(int[] oneBasedSubscripts, double value) {
        int offset = offset(oneBasedSubscripts);
        takeOwnership();
        if (im == null) {
            im = storage(classId, length(re));
        }
        put(im, offset, classId.coerce(value));
    }

    @Override
    public String toString() {
        checkLive();
        int n = length(re);
        if (n == 0) {
            return "[]";
        }
        int[] dims = getDimensions();
        // Arrays of more than two dimensions show only size and class here, unlike MATLAB's
        // display, which prints every 2-D page.
        if (dims.length > 2) {
            return "[" + sizeText() + " " + classId + "]";
        }
        StringBuilder text = new StringBuilder();
        for (int r = 0; r < dims[0]; r++) {
            if (r > 0) {
                text.append('\n');
            }
            for (int c = 0; c < dims[1]; c++) {
                int offset = r + c * dims[0];
                text.append(c > 0 ? "  " : "").append(format(value(re, offset)));
                if (im != null) {
                    double imagPart = value(im, offset);
                    text.append(imagPart < 0 ? " - " : " + ").append(format(Math.abs(imagPart))).append('i');
                }
            }
        }
        return text.toString();
    }

    @Override
    void release() {
        re = null;
        im = null;
    }

    @Override
    MWArray sharedCopy() {
        checkLive();
        MWNumericArray copy = new MWNumericArray(getDimensions(), classId, re, im);
        exclusive = false;
        copy.exclusive = false;
        return copy;
    }

    private void takeOwnership() {
        if (!exclusive) {
            re = re instanceof float[] ? ((float[]) re).clone() : ((double[]) re).clone();
            if (im != null) {
                im = im instanceof float[] ? ((float[]) im).clone() : ((double[]) im).clone();
            }
            exclusive = true;
        }
    }

    @Override
    Object toJava() {
        switch (classId) {
            case SINGLE:
                return toFloatArray();
            case INT16:
            case UINT8:
                return nestTyped(getData(), getDimensions());
            default:
                return toDoubleArray();
        }
    }

    // ---- helpers ----

    private Object imag() {
        checkLive();
        if (im == null) {
            throw new IllegalArgumentException("The array is real: it has no imaginary part.");
        }
        return im;
    }

    /**
     * Java number text here (0.5, 1.0E-5), unlike MATLAB's format short display (0.5000,
     * 1.0000e-05).
     */
    private static String format(double v) {
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v);
        }
        return Double.toString(v);
    }

    private static int count(int[] dims) {
        int n = 1;
        for (int d : dims) {
            n *= d;
        }
        return n;
    }

    private static Object storage(MWClassID classId, int n) {
        return classId == MWClassID.SINGLE ? new float[n] : new double[n];
    }

    private static int length(Object flat) {
        return flat instanceof float[] ? ((float[]) flat).length : ((double[]) flat).length;
    }

    private static double value(Object flat, int i) {
        return flat instanceof float[] ? ((float[]) flat)[i] : ((double[]) flat)[i];
    }

    private static void put(Object flat, int i, double v) {
        if (flat instanceof float[]) {
            ((float[]) flat)[i] = (float) v;
        } else {
            ((double[]) flat)[i] = v;
        }
    }

    private static double[] toDoubles(Object flat) {
        if (flat instanceof double[]) {
            return ((double[]) flat).clone();
        }
        float[] f = (float[]) flat;
        double[] d = new double[f.length];
        for (int i = 0; i < f.length; i++) {
            d[i] = f[i];
        }
        return d;
    }

    private static float[] toFloats(Object flat) {
        if (flat instanceof float[]) {
            return ((float[]) flat).clone();
        }
        double[] d = (double[]) flat;
        float[] f = new float[d.length];
        for (int i = 0; i < d.length; i++) {
            f[i] = (float) d[i];
        }
        return f;
    }

    /** Depth of array nesting of a Java value: 0 for a scalar, 1 for T[], 2 for T[][] ... */
    private static int depth(Object data) {
        int depth = 0;
        Class<?> type = data.getClass();
        while (type.isArray()) {
            depth++;
            type = type.getComponentType();
        }
        return depth;
    }

    /** MATLAB size of a Java value (see the class comment). */
    static int[] shapeOf(Object data) {
        if (data == null) {
            return new int[]{0, 0};
        }
        int depth = depth(data);
        if (depth == 0) {
            return new int[]{1, 1};
        }
        if (depth == 1) {
            return new int[]{1, Array.getLength(data)};
        }
        int[] shape = new int[depth];
        Object level = data;
        for (int k = 0; k < depth; k++) {
            shape[k] = level == null ? 0 : Array.getLength(level);
            level = shape[k] > 0 ? Array.get(level, 0) : null;
        }
        for (int k = 0; k < depth; k++) {
            if (shape[k] == 0) {
                java.util.Arrays.fill(shape, 0);
                break;
            }
        }
        return shape;
    }

    /** Column-major values of a Java value, coerced to the class. */
    private static Object flatten(Object data, MWClassID classId) {
        int[] shape = shapeOf(data);
        int n = count(shape);
        Object out = storage(classId, n);
        if (n == 0) {
            return out;
        }
        int depth = depth(data);
        if (depth == 0) {
            put(out, 0, classId.coerce(scalar(data, classId)));
        } else if (depth == 1) {
            for (int j = 0; j < n; j++) {
                put(out, j, classId.coerce(leaf(data, j, classId)));
            }
        } else {
            fill(data, shape, 0, 0, 1, out, classId);
        }
        return out;
    }

    /** Walks nested arrays; offset/stride give the column-major position of the current level. */
    private static void fill(Object level, int[] shape, int k, int offset, int stride, Object out, MWClassID classId) {
        int size = shape[k];
        if (Array.getLength(level) != size) {
            throw new IllegalArgumentException("Ragged Java array: rows of different lengths");
        }
        if (k == shape.length - 1) {
            for (int i = 0; i < size; i++) {
                put(out, offset + i * stride, classId.coerce(leaf(level, i, classId)));
            }
            return;
        }
        for (int i = 0; i < size; i++) {
            fill(Array.get(level, i), shape, k + 1, offset + i * stride, stride * size, out, classId);
        }
    }

    private static double scalar(Object value, MWClassID classId) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Character) {
            return (Character) value;
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to a numeric array");
    }

    private static double leaf(Object array, int i, MWClassID classId) {
        if (array instanceof double[]) {
            return ((double[]) array)[i];
        }
        if (array instanceof float[]) {
            return ((float[]) array)[i];
        }
        if (array instanceof int[]) {
            return ((int[]) array)[i];
        }
        if (array instanceof long[]) {
            return ((long[]) array)[i];
        }
        if (array instanceof short[]) {
            return ((short[]) array)[i];
        }
        if (array instanceof byte[]) {
            byte b = ((byte[]) array)[i];
            // Bytes are taken unsigned for uint8, so UTF-8 text round-trips.
            return classId == MWClassID.UINT8 ? (b & 0xFF) : b;
        }
        if (array instanceof boolean[]) {
            return ((boolean[]) array)[i] ? 1 : 0;
        }
        if (array instanceof char[]) {
            return ((char[]) array)[i];
        }
        Object element = ((Object[]) array)[i];
        return element == null ? 0 : scalar(element, classId);
    }

    private static Object flatCopy(Object flat, MWClassID classId, int n) {
        if (flat == null || depth(flat) != 1 || Array.getLength(flat) != n) {
            throw new IllegalArgumentException("Flat data must be a one-dimensional array of " + n + " elements");
        }
        Object out = storage(classId, n);
        for (int i = 0; i < n; i++) {
            put(out, i, classId.coerce(leaf(flat, i, classId)));
        }
        return out;
    }

    /** Nested double/float arrays of the array's size (2-D or 3-D). */
    private static Object nest(Object flat, int[] dims, boolean asFloat) {
        if (dims.length == 2) {
            Object rows = Array.newInstance(asFloat ? float[].class : double[].class, dims[0]);
            for (int r = 0; r < dims[0]; r++) {
                Object row = Array.newInstance(asFloat ? float.class : double.class, dims[1]);
                for (int c = 0; c < dims[1]; c++) {
                    double v = value(flat, r + c * dims[0]);
                    if (asFloat) {
                        ((float[]) row)[c] = (float) v;
                    } else {
                        ((double[]) row)[c] = v;
                    }
                }
                Array.set(rows, r, row);
            }
            return rows;
        }
        if (dims.length == 3) {
            Object planes = Array.newInstance(asFloat ? float[][].class : double[][].class, dims[0]);
            for (int i = 0; i < dims[0]; i++) {
                Object plane = Array.newInstance(asFloat ? float[].class : double[].class, dims[1]);
                for (int j = 0; j < dims[1]; j++) {
                    Object line = Array.newInstance(asFloat ? float.class : double.class, dims[2]);
                    for (int k = 0; k < dims[2]; k++) {
                        double v = value(flat, i + dims[0] * (j + dims[1] * k));
                        if (asFloat) {
                            ((float[]) line)[k] = (float) v;
                        } else {
                            ((double[]) line)[k] = v;
                        }
                    }
                    Array.set(plane, j, line);
                }
                Array.set(planes, i, plane);
            }
            return planes;
        }
        throw new IllegalArgumentException("Only 2-D and 3-D arrays convert to nested Java arrays, not " + dims.length + "-D");
    }

    /** short[][] / byte[][] of a 2-D integer array (other sizes give the flat data). */
    private static Object nestTyped(Object flat, int[] dims) {
        if (dims.length != 2) {
            return flat;
        }
        Object rows = Array.newInstance(flat.getClass(), dims[0]);
        for (int r = 0; r < dims[0]; r++) {
            Object row = Array.newInstance(flat.getClass().getComponentType(), dims[1]);
            for (int c = 0; c < dims[1]; c++) {
                Array.set(row, c, Array.get(flat, r + c * dims[0]));
            }
            Array.set(rows, r, row);
        }
        return rows;
    }
}
