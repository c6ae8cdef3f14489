/*
 * Lists the parameter keys a Linea filter stores its settings under, each pairing a display name
 * with a model property key, both exposed through FilterParameter. Filters such as LineaFilter
 * read and write values by these constants. The constants fall into common, FIR, source routing,
 * measurement and limiter groups, and most settings have a HIDE_ companion.
 */
package com.evberen.common.model.filters.linea.base;

import com.evberen.common.model.filters.base.FilterParameter;

public enum LineaFilterParameter implements FilterParameter {
    //Common
    ENABLED("Enabled", "enabled"),
    MUTED("Muted", "muted"),
    TIME("Time", "time"),
    INVERTED("Inverted", "inverted"),
    FREQUENCY("Frequency", "frequency"),
    GAIN("Gain", "gain"),
    BANDWIDTH("Bandwidth", "bandwidth"),
    SLOPE("Slope", "slope"),
    SHAPE("Shape", "shape"),

    //FIR Filter
    LENGTH("Length", "length"),
    SAMPLE_RATE("Sample Rate", "sampleRate"),
    COEFFICIENTS("Coefficients", "coefficients"),

    //Source
    SOURCE("Source", "source"),
    AES_TRIM("AES Trim", "aesTrim"),
    DANTE_TRIM("Dante Trim", "danteTrim"),
    ROUTING("Routing", "routing"),
    FALLOVER("Fallover", "fallover"),
    FALLOVER_STYLE("Fallover Style", "falloverStyle"),
    FALLOVER_SPEED("Fallover Speed", "falloverSpeed"),
    MATRIX_ROUTING("Matrix Routing", "matrixRouting"),
    MIX_GAIN_1("Mix Gain 1", "mixGain1"),
    MIX_GAIN_2("Mix Gain 2", "mixGain2"),
    MIX_GAIN_3("Mix Gain 3", "mixGain3"),
    MIX_GAIN_4("Mix Gain 4", "mixGain4"),

    //Measurement
    HIDDEN("Hidden", "hidden"),
    FREQUENCIES("Frequencies", "frequencies"),
    REAL_TF("Real TF", "realTf"),
    IMAG_TF("Imag TF", "imagTf"),

    /**
     * Each HIDE_ constant's model property is its counterpart's key with a hide prefix; for
     * example, GAIN's "gain" becomes "hideGain".
     */
    HIDE_GAIN("Hide Gain", "hideGain"),
    HIDE_TIME("Hide Time", "hideTime"),
    HIDE_INVERTED("Hide Inverted", "hideInverted"),
    HIDE_SHAPE("Hide Shape", "hideShape"),
    HIDE_FREQUENCY("Hide Frequency", "hideFrequency"),
    HIDE_BANDWIDTH("Hide Bandwidth", "hideBandwidth"),
    HIDE_SLOPE("Hide Slope", "hideSlope"),

    VX_ACTIVATED("VX Activated", "vxActivated"),
    VX_THRESHOLD("VX Threshold", "vxThreshold"),
    /**
     * Shares the display name "VX Threshold" with VX_THRESHOLD but has its own model property, so
     * only getModelProperty or the constant itself tells the two apart.
     */
    VX_THRESHOLD_VOLTS("VX Threshold", "vxThresholdVolts"),
    VX_OVERSHOOT("VX Overshoot", "vxOvershoot"),
    VX_FREQUENCY("VX Frequency", "vxFrequency"),
    VX_THRESHOLD_HIGH("VX Threshold High", "vxThresholdHigh"),
    VX_OVERSHOOT_HIGH("VX Overshoot High", "vxOvershootHigh"),
    TMAX_THRESHOLD("TMAX Threshold", "tmaxThreshold"),
    TMAX_ATTACK("TMAX Attack", "tmaxAttack"),
    TMAX_RELEASE("TMAX Release", "tmaxRelease"),
    XMAX_THRESHOLD("XMAX Threshold", "xmaxThreshold"),
    XMAX_FREQUENCY("XMAX Frequency", "xmaxFrequency"),
    XMAX_MIN_FREQUENCY("XMAX Min Frequency", "xmaxMinFrequency"),

    HIDE_VX_ACTIVATED("Hide VX Activated", "hideVxActivated"),
    HIDE_VX_THRESHOLD("Hide VX Threshold", "hideVxThreshold"),
    /**
     * Unlike VX_THRESHOLD_VOLTS, its display name does include "Volts".
     */
    HIDE_VX_THRESHOLD_VOLTS("Hide VX Threshold Volts", "hideVxThresholdVolts"),
    HIDE_VX_OVERSHOOT("Hide VX Overshoot", "hideVxOvershoot"),
    HIDE_VX_FREQUENCY("Hide VX Frequency", "hideVxFrequency"),
    HIDE_VX_THRESHOLD_HIGH("Hide VX Threshold High", "hideVxThresholdHigh"),
    HIDE_VX_OVERSHOOT_HIGH("Hide VX Overshoot High", "hideVxOvershootHigh"),
    HIDE_TMAX_THRESHOLD("Hide TMAX Threshold", "hideTmaxThreshold"),
    HIDE_TMAX_ATTACK("Hide TMAX Attack", "hideTmaxAttack"),
    HIDE_TMAX_RELEASE("Hide TMAX Release", "hideTmaxRelease"),
    HIDE_XMAX_THRESHOLD("Hide XMAX Threshold", "hideXmaxThreshold"),
    HIDE_XMAX_FREQUENCY("Hide XMAX Frequency", "hideXmaxFrequency"),
    HIDE_XMAX_MIN_FREQUENCY("Hide XMAX Min Frequency", "hideXmaxMinFrequency")
    ;

    /**
     * Display name returned by getName; it is not unique across constants.
     */
    private final String name;
    /**
     * Key of the matching model property, in lower camel case.
     */
    private final String modelProperty;

    LineaFilterParameter(String name, String modelProperty) {
        this.name = name;
        this.modelProperty = modelProperty;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getModelProperty() {
        return modelProperty;
    }

    /**
     * Returns the constant name, for example SAMPLE_RATE, not the display name "Sample Rate" that
     * getName gives.
     */
    @Override
    public String toString() {
        return this.name();
    }
}
