// Stand-in for com.mathworks.toolbox.javabuilder.MWLogicalArray of the MATLAB Runtime Java API, which
// can't be had here. A MATLAB logical array: a Boolean is 1x1, boolean[n] is 1xn, boolean[a][b] is
// axb; values are kept column-major.
package com.mathworks.toolbox.javabuilder;

public class MWLogicalArray extends MWArray {

    private boolean[] data;

    public MWLogicalArray(boolean value) {
        this(new int[]{1, 1}, new boolean[]{value});
    }

    public MWLogicalArray(Object value) {
        this(MWNumericArray.shapeOf(value), flatten(value));
    }

    private MWLogicalArray(int[] dims, boolean[] data) {
        super(dims);
        this.data = data;
    }

    public boolean getBoolean(int index) {
        return data[offset(index)];
    }

    @Override
    public Object get(int index) {
        return getBoolean(index);
    }

    @Override
    public Object getData() {
        checkLive();
        return data.clone();
    }

    @Override
    public String toString() {
        checkLive();
        // All values go on one line in column-major order here, unlike MATLAB's display, which
        // prints each row on its own line.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            text.append(i > 0 ? "  " : "").append(data[i] ? '1' : '0');
        }
        return text.toString();
    }

    @Override
    void release() {
        data = null;
    }

    @Override
    MWArray sharedCopy() {
        checkLive();
        return new MWLogicalArray(getDimensions(), data);
    }

    @Override
    Object toJava() {
        int[] dims = getDimensions();
        if (dims.length != 2) {
            return data.clone();
        }
        boolean[][] rows = new boolean[dims[0]][dims[1]];
        for (int r = 0; r < dims[0]; r++) {
            for (int c = 0; c < dims[1]; c++) {
                rows[r][c] = data[r + c * dims[0]];
            }
        }
        return rows;
    }

    private static boolean[] flatten(Object value) {
        if (value == null) {
            return new boolean[0];
        }
        if (value instanceof Boolean) {
            return new boolean[]{(Boolean) value};
        }
        if (value instanceof boolean[]) {
            return ((boolean[]) value).clone();
        }
        if (value instanceof boolean[][]) {
            boolean[][] rows = (boolean[][]) value;
            int cols = rows.length == 0 ? 0 : rows[0].length;
            boolean[] flat = new boolean[rows.length * cols];
            for (int r = 0; r < rows.length; r++) {
                if (rows[r].length != cols) {
                    throw new IllegalArgumentException("Ragged Java array: rows of different lengths");
                }
                for (int c = 0; c < cols; c++) {
                    flat[r + c * rows.length] = rows[r][c];
                }
            }
            return flat;
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to a logical array");
    }
}
