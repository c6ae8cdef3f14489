/*
 * Enumerates the parameter names for one filter family, each constant holding the exact text it is
 * known by. get turns that text back into a constant, and getModelProperty reuses the same text as
 * the model property key, so SAMPLE_RATE's key is "Sample Rate", with its space.
 */
package com.evberen.common.model.filters.matlab.base;

import com.evberen.common.model.filters.base.FilterParameter;

import org.apache.commons.beanutils.ConversionException;

public enum MatlabFilterParameter implements FilterParameter {
    BYPASS("Bypass"),
    DB("dB"),
    POLARITY("Polarity"),
    MS("ms"),
    ORDER("Order"),
    SHAPE("Shape"),
    FREQUENCY("Frequency"),
    GAIN("Gain"),
    TYPE("Type"),
    Q("Q"),
    SAMPLE_RATE("Sample Rate"),
    LENGTH("Length"),
    IMPULSE("Impulse"),
    FREQ("Freq"),
    TF("TF");

    private String name;

    MatlabFilterParameter(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getModelProperty() {
        return getName();
    }

    /**
     * Case-sensitive linear scan over values(). "dB" resolves to DB but "db" does not, and null or
     * unlisted text ends in a ConversionException that names the input.
     */
    public static MatlabFilterParameter get(String name) {
        for (MatlabFilterParameter param : values()) {
            if (param.getName().equals(name)) {
                return param;
            }
        }
        throw new ConversionException("Unknown Matlab filter parameter: " + name);
    }
}
