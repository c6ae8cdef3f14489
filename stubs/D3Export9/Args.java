// Part of the stand-in for the compiled MATLAB package D3Export9 (MATLAB Compiler SDK output, which
// can't be had here): reads the inputs of the stand-in functions. Inputs arrive as MATLAB arrays or
// as plain Java values (String, Number, Boolean, byte[]), as the runtime accepts both; text may come
// as a char array or as the UTF-8 bytes of a uint8 array.
package D3Export9;

import com.mathworks.toolbox.javabuilder.MWArray;
import com.mathworks.toolbox.javabuilder.MWCellArray;
import com.mathworks.toolbox.javabuilder.MWCharArray;
import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWLogicalArray;
import com.mathworks.toolbox.javabuilder.MWNumericArray;
import com.mathworks.toolbox.javabuilder.MWStructArray;

import java.nio.charset.StandardCharsets;

final class Args {

    private Args() {
    }

    static Object at(Object[] rhs, int index, String function) throws MWException {
        if (rhs == null || rhs.length <= index) {
            throw new MWException("Error using " + function + ": not enough input arguments (input " + (index + 1) + " missing).");
        }
        return rhs[index];
    }

    static String text(Object value) throws MWException {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof MWCharArray) {
            return value.toString();
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        if (value instanceof MWNumericArray) {
            return new String(((MWNumericArray) value).getByteData(), StandardCharsets.UTF_8);
        }
        throw new MWException("Expected text, got " + describe(value) + ".");
    }

    static double scalar(Object value) throws MWException {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof MWNumericArray) {
            MWNumericArray array = (MWNumericArray) value;
            return array.numberOfElements() == 0 ? Double.NaN : array.getDouble();
        }
        if (value instanceof MWLogicalArray) {
            return ((MWLogicalArray) value).getBoolean(1) ? 1 : 0;
        }
        throw new MWException("Expected a numeric scalar, got " + describe(value) + ".");
    }

    static boolean flag(Object value) throws MWException {
        double v = scalar(value);
        return !Double.isNaN(v) && v != 0;
    }

    /** Rows of a 2-D numeric input (double[rows][cols]); an empty input gives no rows. */
    static double[][] matrix(Object value) throws MWException {
        if (value instanceof double[][]) {
            return (double[][]) value;
        }
        if (value instanceof MWNumericArray) {
            MWNumericArray array = (MWNumericArray) value;
            if (array.numberOfElements() == 0) {
                return new double[0][];
            }
            if (array.getDimensions().length != 2) {
                throw new MWException("Expected a matrix, got an array of size " + size(array) + ".");
            }
            return (double[][]) array.toDoubleArray();
        }
        throw new MWException("Expected a numeric matrix, got " + describe(value) + ".");
    }

    /** All elements of a numeric input in column-major order. */
    static double[] vector(Object value) throws MWException {
        if (value instanceof double[]) {
            return (double[]) value;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof MWLogicalArray) {
            return new double[]{scalar(value)};
        }
        if (value instanceof MWNumericArray) {
            return ((MWNumericArray) value).getDoubleData();
        }
        throw new MWException("Expected a numeric vector, got " + describe(value) + ".");
    }

    static MWStructArray struct(Object value, String what) throws MWException {
        if (value instanceof MWStructArray) {
            return (MWStructArray) value;
        }
        throw new MWException("Expected a struct for " + what + ", got " + describe(value) + ".");
    }

    static MWCellArray cell(Object value, String what) throws MWException {
        if (value instanceof MWCellArray) {
            return (MWCellArray) value;
        }
        throw new MWException("Expected a cell array for " + what + ", got " + describe(value) + ".");
    }

    /** A field of a 1x1 struct; MATLAB's error text when it does not exist. */
    static MWArray field(MWStructArray struct, String name) throws MWException {
        for (String fieldName : struct.fieldNames()) {
            if (fieldName.equals(name)) {
                return struct.getField(name, 1);
            }
        }
        throw new MWException("Reference to non-existent field '" + name + "'.");
    }

    /** A numeric matrix output; rows may be empty, then the result is 0 x cols. */
    static MWNumericArray rows(double[][] rows, int cols) {
        if (rows.length == 0) {
            return MWNumericArray.newInstance(new int[]{0, cols}, new double[0], MWClassID.DOUBLE);
        }
        return new MWNumericArray(rows, MWClassID.DOUBLE);
    }

    static MWNumericArray number(double value) {
        return new MWNumericArray(value, MWClassID.DOUBLE);
    }

    private static String size(MWArray array) {
        StringBuilder text = new StringBuilder();
        for (int d : array.getDimensions()) {
            text.append(text.length() == 0 ? "" : "x").append(d);
        }
        return text.toString();
    }

    private static String describe(Object value) {
        return value == null ? "nothing" : value.getClass().getSimpleName();
    }
}
