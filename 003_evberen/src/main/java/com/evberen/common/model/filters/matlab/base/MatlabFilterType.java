/*
 * Maps filter type names such as "Low Pass" to constants and back. A type counts as compatible
 * only with itself, and it carries no XML spec id.
 */
package com.evberen.common.model.filters.matlab.base;

import com.evberen.common.model.filters.base.FilterType;

import org.apache.commons.beanutils.ConversionException;

public enum MatlabFilterType implements FilterType {
    GAIN("Gain"),
    PHASE("Phase"),
    DELAY("Delay"),
    LOW_PASS("Low Pass"),
    PEQ("PEQ"),
    HIGH_PASS("High Pass"),
    FIR("FIR"),
    MEASURED("Measured");

    private String name;

    MatlabFilterType(String name) {
        this.name = name;
    }

    public String getTypeName() {
        return name;
    }

    /**
     * Exact, case-sensitive match on the type name: "PEQ" resolves, while "peq", null or any
     * unlisted name throws ConversionException.
     */
    public static MatlabFilterType get(String name) {
        for (MatlabFilterType param : values()) {
            if (param.getTypeName().equals(name)) {
                return param;
            }
        }
        throw new ConversionException("Unknown Matlab filter typer: " + name);
    }

    @Override
    public boolean isCompatibleWith(FilterType otherType) {
        // Compares enum constants by equality, so LOW_PASS is compatible with LOW_PASS and with no
        // other type, including types from other families.
        return this.equals(otherType);
    }

    @Override
    public String getXmlSpecId() {
        return null;
    }
}
