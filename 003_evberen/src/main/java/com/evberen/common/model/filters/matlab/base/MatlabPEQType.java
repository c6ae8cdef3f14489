/*
 * Lists the parametric EQ variants by display name and resolves a display name back to its
 * constant.
 */
package com.evberen.common.model.filters.matlab.base;

import org.apache.commons.beanutils.ConversionException;

public enum MatlabPEQType {
    HIGH_SHELF("High Shelf"),
    ABS_HIGH_SHELF("Abs High Shelf"),
    LINEA_HIGH_SHELF("Linea High Shelf"),
    LINEA_ABS_HIGH_SHELF("Linea Abs High Shelf"),
    LOW_SHELF("Low Shelf"),
    LINEA_LOW_SHELF("Linea Low Shelf"),
    PEAK("Peak"),
    LINEA_PEAK("Linea Peak");

    private String name;

    MatlabPEQType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Exact, case-sensitive scan: "Peak" yields PEAK, while "peak", null or any unlisted name
     * throws ConversionException.
     */
    public static MatlabPEQType get(String name) {
        for (MatlabPEQType type : values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        throw new ConversionException("Unknown Matlab PEQ type: " + name);
    }
}
