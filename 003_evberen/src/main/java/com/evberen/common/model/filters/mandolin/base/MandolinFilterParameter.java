/*
 * Describes each filter setting with two strings: a display label from getName and toString, and a
 * camelCase model property key from getModelProperty. The FilterParameter interface lets generic
 * code read both without knowing the Mandolin constants. Blank lines group the constants into
 * general settings, equalizer settings, FIR settings and limiter settings.
 */
package com.evberen.common.model.filters.mandolin.base;

import com.evberen.common.model.filters.base.FilterParameter;

public enum MandolinFilterParameter implements FilterParameter {

    SOURCE("Source", "source"),
    MUTED("Muted", "muted"),
    GAIN("Gain", "gain"),
    ENABLED("Enabled", "enabled"),
    TIME("Time", "time"),
    INVERTED("Inverted", "inverted"),

    /**
     * Declaration order fixes ordinal() and values() order, so inserting a constant shifts the
     * ordinal of every constant after it.
     */
    FREQUENCY("Frequency", "frequency"),
    PEQ_TYPE("Type", "peqType"),
    Q("Q", "q"),
    SLOPE("Slope", "slope"),

    SHAPE("Shape", "shape"),
    LENGTH("Length", "length"),
    SAMPLE_RATE("Sample Rate", "sampleRate"),
    COEFFICIENTS("Coefficients", "coefficients"),

    VX_ACTIVATED("VX Activated", "vxActivated"),
    VX_THRESHOLD("VX Threshold", "vxThreshold"),
    VX_OVERSHOOT("VX Overshoot", "vxOvershoot"),
    VX_FREQUENCY("VX Frequency", "vxFrequency"),
    VX_THRESHOLD_HIGH("VX Threshold High", "vxThresholdHigh"),
    VX_OVERSHOOT_HIGH("VX Overshoot High", "vxOvershootHigh"),
    TMAX_THRESHOLD("TMAX Threshold", "tmaxThreshold"),
    TMAX_ATTACK("TMAX Attack", "tmaxAttack"),
    TMAX_RELEASE("TMAX Release", "tmaxRelease"),
    XMAX_THRESHOLD("XMAX Threshold", "xmaxThreshold"),
    XMAX_FREQUENCY("XMAX Frequency", "xmaxFrequency"),
    XMAX_MIN_FREQUENCY("XMAX Min Frequency", "xmaxMinFrequency");

    /**
     * A separate label from Enum.name(): for SAMPLE_RATE this field holds "Sample Rate", while
     * name() still gives "SAMPLE_RATE".
     */
    private final String name;
    /**
     * A key such as "peqType" for PEQ_TYPE, whose label is only "Type".
     */
    private final String modelProperty;


    private MandolinFilterParameter(final String name, final String modelProperty) {
        this.name = name;
        this.modelProperty = modelProperty;
    }
    /**
     * Returns this enum's friendly {@link #name}.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public String getModelProperty() {
        return modelProperty;
    }

    /**
     * Returns this enum's {@link #name}.
     */
    public String toString() {
        return getName();
    }

}
