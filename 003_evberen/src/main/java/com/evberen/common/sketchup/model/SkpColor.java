/*
 * Formats a native color as an uppercase #RRGGBB string, leaving out alpha; toString returns the
 * same text.
 */
package com.evberen.common.sketchup.model;

import org.bytedeco.javacpp.sketchup.SUColor;

public class SkpColor {
    private SUColor suColor;

    SkpColor(SUColor suColor) {
        this.suColor = new SUColor(suColor);
    }

    public String toHexString() {
        // Each channel is masked to 0..255 before formatting, so a byte holding -56 prints as C8
        // rather than as a negative number.
        return String.format("#%02X%02X%02X"
                , suColor.red() & 0xFF
                , suColor.green() & 0xFF
                , suColor.blue() & 0xFF);
    }

    @Override
    public String toString() {
        return toHexString();
    }

}
