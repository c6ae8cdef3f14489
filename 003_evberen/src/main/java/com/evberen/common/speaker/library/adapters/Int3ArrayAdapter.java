package com.evberen.common.speaker.library.adapters;

import com.evberen.common.utils.LocaleSafeNumbers;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Locale;

/**
 * XmlAdapter to parse an int3D matrix in matlab format: [x x x; y y y]
 */
public class Int3ArrayAdapter extends XmlAdapter<String, int[][]> {

    /**
     * Same layout as Int2ArrayAdapter but with three integer columns per row, e.g. "[1 2 3; 4 5
     * 6]".
     */
    @Override
    public int[][] unmarshal(final String s) throws Exception {
        if (null == s || s.trim().isEmpty()) {
            return new int[0][0];
        }

        // Strip outer brackets and surrounding whitespace
        final String content = s.trim().substring(1, s.trim().length() - 1).trim();
        if (content.isEmpty()) {
            return new int[0][0];
        }

        // Split into rows on ';'; values within a row can be separated by multiple spaces
        final String[] elements = content.split("\\s*;\\s*");
        // Rows with fewer than three values throw ArrayIndexOutOfBoundsException; extra values are
        // ignored.
        final int[][] ret = new int[elements.length][3];
        for (int i = 0; i < elements.length; i++) {
            final String[] e = elements[i].trim().split("\\s+");

            // Locale-agnostic number parsing
            ret[i][0] = LocaleSafeNumbers.parseInt(e[0]);
            ret[i][1] = LocaleSafeNumbers.parseInt(e[1]);
            ret[i][2] = LocaleSafeNumbers.parseInt(e[2]);
        }
        return ret;
    }

    @Override
    public String marshal(final int[][] original) throws Exception {
        if (original == null || original.length == 0) {
            return "[]";
        }

        final StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < original.length; i++) {
            if (i > 0) {
                sb.append("; ");
            }

            // Locale.ROOT keeps the output independent of the default locale
            sb.append(String.format(Locale.ROOT, "%d %d %d", original[i][0], original[i][1], original[i][2]));
        }
        sb.append("]");
        return sb.toString();
    }
}
