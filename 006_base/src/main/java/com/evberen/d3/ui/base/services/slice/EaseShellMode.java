package com.evberen.d3.ui.base.services.slice;

import java.util.Locale;

/** How the GLL shell accompanies the XGLC on EASE TF-matrix export. */
public enum EaseShellMode {
    /** Shell written next to the XGLC. */
    BESIDE,
    /** XGLC and shell packed into one ZIP. */
    ZIP,
    /** No shell is written. */
    NONE;

    public static EaseShellMode fromConfig(String value) {
        // Null and unrecognised values both fall back to BESIDE; matching ignores case and
        // surrounding spaces.
        if (value == null) {
            return BESIDE;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return BESIDE;
        }
    }

    public String outputExtension() {
        return this == ZIP ? ".zip" : ".xglc";
    }
}
