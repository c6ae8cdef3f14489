/*
 * Enumerates the FIR sample rates, each with a numeric id and a rate in hertz parsed from its own
 * constant name. get maps a rate back to its constant, and getName gives a short kilohertz label.
 */
package com.evberen.common.model.filters.linea.base;

import com.google.common.math.DoubleMath;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum LineaFIRSampleRate {
    SR_32000(0),
    SR_44100(1),
    SR_48000(2),
    SR_88200(3),
    SR_96000(4),
    SR_176400(5),
    SR_192000(6),
    SR_352800(7),
    SR_384000(8);

    private final int id;

    private final double value;

    LineaFIRSampleRate(int id) {
        this.id = id;
        // The digits after SR_ become the value, so SR_88200 yields 88200.0; a constant not named
        // SR_ followed by digits throws here and fails enum initialisation.
        var valuePattern = Pattern.compile("SR_(\\d+)");
        var matcher = valuePattern.matcher(this.name());
        if (matcher.matches()) {
            value = Double.valueOf(matcher.group(1));
        }
        else {
            throw new RuntimeException("Invalid enum name: " + this.name());
        }
    }

    public int getId() {
        return id;
    }

    public double getValue() {
        return value;
    }

    public String getName() {
        // Rounds to whole kilohertz, so 44100 gives "44k" and 352800 gives "353k".
        return String.format("%.0fk", getValue()/1000);
    }

    public static LineaFIRSampleRate get(double value) {
        for (LineaFIRSampleRate item : LineaFIRSampleRate.values()) {
            // The 0.00001 tolerance absorbs small rounding in the caller's value; if no constant
            // matches, the method returns null.
            if (DoubleMath.fuzzyEquals(item.getValue(), value, 0.00001))
                return item;
        }
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
