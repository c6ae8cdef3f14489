/*
 * Names the equalizer filter variants, each with a display label that both getName and toString
 * return, so lists and logs show the label and not the constant.
 */
package com.evberen.common.model.filters.mandolin.base;

/**
 * An enum describing the available peq filter types.
 */
public enum MandolinPeqFilterType {
    LO_PASS("Low Pass"),
    HI_PASS("High Pass"),
    /**
     * The parametric variant is labelled "Peak", not after its constant.
     */
    PARAMETRIC("Peak"),
    LO_SHELF("Low Shelf"),
    HI_SHELF("High Shelf"),
    LO_SHELF_1ST_ORDER("Low Shelf 1st Order"),
    HI_SHELF_1ST_ORDER("High Shelf 1st Order"),
    NOTCH("Notch"),
    BAND_PASS("Band Pass"),
    LO_PASS_1ST_ORDER("Low Pass 1st Order"),
    HI_PASS_1ST_ORDER("High Pass 1st Order"),
    ALLPASS("All Pass"),
    ALLPASS_1ST_ORDER("All Pass 1st Order"),
    LO_PASS_VAR_Q("Low Pass Var Q"),
    HI_PASS_VAR_Q("High Pass Var Q");

    /**
     * Enum.name() still returns the constant, for example LO_PASS_VAR_Q as against "Low Pass Var
     * Q".
     */
    private final String name;

    MandolinPeqFilterType(final String name) {
        this.name = name;
    }

    /**
     * Returns this enum's {@link #name}.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns this enum's {@link #name}.
     */
    public String toString() {
        return getName();
    }

}
