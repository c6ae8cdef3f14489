package com.evberen.common.speaker.library.adapters;

import com.evberen.common.utils.LocaleSafeNumbers;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Locale;

/**
 * XmlAdapter to parse a double2D matrix in matlab format: [x x x; y y y]
 */
public class DoubleArrayAdapter extends XmlAdapter<String, double[][]> {

    /**
     * Expects one bracket character at each end; the first and last characters are removed without
     * checking them.
     */
    @Override
    public double[][] unmarshal(final String s) throws Exception {
        if (null == s || s.trim().isEmpty()) {
            return new double[0][0];
        }

        // Strip outer brackets and surrounding whitespace
        final String content = s.trim().substring(1, s.trim().length() - 1).trim();
        if (content.isEmpty()) {
            return new double[0][0];
        }

        // Split into rows on ';'; values within a row can be separated by multiple spaces
        final String[] elements = content.split("\\s*;\\s*");
        // Each row must hold at least three values; a shorter row throws
        // ArrayIndexOutOfBoundsException and extra values are ignored.
        final double[][] ret = new double[elements.length][3];
        for (int i = 0; i < elements.length; i++) {
            final String[] e = elements[i].trim().split("\\s+");

            // Locale-agnostic, accept only a '.' as the double separator
            ret[i][0] = LocaleSafeNumbers.parseDouble(e[0]);
            ret[i][1] = LocaleSafeNumbers.parseDouble(e[1]);
            ret[i][2] = LocaleSafeNumbers.parseDouble(e[2]);
        }
        return ret;
    }

    @Override
    public String marshal(final double[][] original) throws Exception {
        if (original == null || original.length == 0) {
            // A null or empty matrix is written as "[]", which unmarshals back to an empty matrix.
            return "[]";
        }

        final StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < original.length; i++) {
            if (i > 0) {
                sb.append("; ");
            }

            // Locale.ROOT keeps the output independent of the default locale's decimal separator
            sb.append(String.format(Locale.ROOT, "%.12f %.12f %.12f", original[i][0], original[i][1], original[i][2]));
        }
        sb.append("]");
        return sb.toString();
    }
}
