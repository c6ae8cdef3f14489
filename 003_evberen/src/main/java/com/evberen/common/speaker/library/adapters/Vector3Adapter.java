package com.evberen.common.speaker.library.adapters;

import com.evberen.common.speaker.library.xsd.speaker.Vector3Type;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.math.BigDecimal;

/**
 * XmlAdapter for a 3D vector written as its three coordinates separated by whitespace: "x y z"
 * (optionally in brackets, "[x y z]"). Numbers always use '.' as the decimal separator.
 */
public class Vector3Adapter extends XmlAdapter<String, Vector3Type> {

    @Override
    public Vector3Type unmarshal(final String s) throws Exception {
        // Null or blank text gives null, not a zero vector.
        if (null == s || s.trim().isEmpty()) {
            return null;
        }

        String content = s.trim();
        // Brackets are removed only as a pair; "[1 2 3" leaves "[1", which BigDecimal rejects.
        if (content.startsWith("[") && content.endsWith("]")) {
            content = content.substring(1, content.length() - 1).trim();
        }

        // Commas and semicolons separate coordinates as well as whitespace.
        final String[] e = content.split("[\\s,;]+");
        if (e.length != 3) {
            throw new IllegalArgumentException("A vector needs 3 coordinates: '" + s + "'");
        }

        final Vector3Type ret = new Vector3Type();
        // BigDecimal keeps the scale, so "1.50" is written back as "1.50".
        ret.setX(new BigDecimal(e[0]));
        ret.setY(new BigDecimal(e[1]));
        ret.setZ(new BigDecimal(e[2]));
        return ret;
    }

    @Override
    public String marshal(final Vector3Type v) throws Exception {
        if (null == v) {
            return null;
        }
        return toText(v.getX()) + " " + toText(v.getY()) + " " + toText(v.getZ());
    }

    private static String toText(final BigDecimal value) {
        // A null coordinate is written as "0" and reads back as zero, not null.
        return value == null ? "0" : value.toPlainString();
    }
}
