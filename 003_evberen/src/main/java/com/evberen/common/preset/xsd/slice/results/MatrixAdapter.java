/*
 * Converts between double[][] matrices and their bracketed text form for JAXB. unmarshal strips
 * optional outer brackets, splits rows on ';' and values on whitespace or commas, and reads each
 * token through parse. marshal joins rows with "; " inside brackets and writes each value with
 * format. The nested Vector adapter reuses one MatrixAdapter: it writes a vector as a one-row
 * matrix and reads by flattening all rows.
 */
package com.evberen.common.preset.xsd.slice.results;

import java.math.BigDecimal;
import java.util.StringJoiner;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * A real matrix as text in MATLAB form: rows separated by ';', values by spaces, in brackets
 * ("[1 2; 3 4]"). A single row is a vector ("[1 2 3]" or "1 2 3"). Numbers use '.'; NaN and Inf
 * are allowed.
 */
public class MatrixAdapter extends XmlAdapter<String, double[][]> {

    @Override
    public double[][] unmarshal(final String s) {
        if (s == null) {
            return null;
        }
        String content = s.trim();
        // Each bracket is stripped on its own, so "[1 2" and "1 2]" are read as well.
        if (content.startsWith("[")) {
            content = content.substring(1);
        }
        if (content.endsWith("]")) {
            content = content.substring(0, content.length() - 1);
        }
        content = content.trim();
        // Empty text or "[]" gives a matrix with no rows, not one empty row.
        if (content.isEmpty()) {
            return new double[0][0];
        }
        // The regex takes in the spaces around ';', so "1 2 ; 3 4" gives the rows "1 2" and "3 4".
        // A trailing ';' adds no row, because String.split drops trailing empty strings.
        final String[] rows = content.split("\\s*;\\s*");
        final double[][] result = new double[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            final String row = rows[i].trim();
            // Rows keep their own lengths, so the result can be jagged, and the middle row of
            // "1;;2" has length zero.
            final String[] values = row.isEmpty() ? new String[0] : row.split("[\\s,]+");
            result[i] = new double[values.length];
            for (int j = 0; j < values.length; j++) {
                result[i][j] = parse(values[j]);
            }
        }
        return result;
    }

    @Override
    public String marshal(final double[][] matrix) {
        if (matrix == null) {
            return null;
        }
        final StringJoiner rows = new StringJoiner("; ", "[", "]");
        for (double[] row : matrix) {
            final StringJoiner values = new StringJoiner(" ");
            for (double value : row) {
                values.add(format(value));
            }
            rows.add(values.toString());
        }
        return rows.toString();
    }

    /**
     * Only the exact tokens NaN, Inf, +Inf and -Inf are mapped here; any other token goes to
     * Double.parseDouble, which throws NumberFormatException if it can't read it.
     */
    private static double parse(final String text) {
        return switch (text) {
            case "NaN" -> Double.NaN;
            case "Inf", "+Inf" -> Double.POSITIVE_INFINITY;
            case "-Inf" -> Double.NEGATIVE_INFINITY;
            default -> Double.parseDouble(text);
        };
    }

    private static String format(final double value) {
        if (Double.isNaN(value)) {
            return "NaN";
        }
        if (Double.isInfinite(value)) {
            return value > 0 ? "Inf" : "-Inf";
        }
        // This gives the shortest plain decimal: 2.50 becomes "2.5", and 100.0 becomes "100"
        // rather than "1E+2".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * The same text form for a vector (one row).
     */
    public static class Vector extends XmlAdapter<String, double[]> {

        private final MatrixAdapter matrix = new MatrixAdapter();

        @Override
        public double[] unmarshal(final String s) {
            final double[][] rows = matrix.unmarshal(s);
            if (rows == null) {
                return null;
            }
            // A column vector written as "[1; 2; 3]" is read as one row too.
            return java.util.Arrays.stream(rows).flatMapToDouble(java.util.Arrays::stream).toArray();
        }

        @Override
        public String marshal(final double[] vector) {
            // For example, {1, 2} is written as "[1 2]".
            return vector == null ? null : matrix.marshal(new double[][] { vector });
        }
    }
}
