/*
 * Enumerates Linea filter types, each with a display name and an optional XML specification id
 * prefix. It resolves a type either from a filter name or from an XML spec filter id, and both
 * lookups take the first prefix match in declaration order. isCompatibleWith treats PEAK and
 * ALL_PASS as interchangeable.
 */
package com.evberen.common.model.filters.linea.base;

import com.evberen.common.model.filters.base.FilterType;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum LineaFilterType implements FilterType {
    MUTE("Mute", "MUTE"),
    GAIN("Gain", "GAIN"),
    DELAY("Delay", "DELAY"),
    PHASE("Phase", "PHASE"),
    HIGH_PASS("High Pass", "HIGH_PASS"),
    LOW_SHELF("Low Shelf", "LOW_SHELF"),
    PEAK("Peak", "PEAK"),
    ALL_PASS("All Pass", null),
    HIGH_SHELF("High Shelf", "HIGH_SHELF"),
    LOW_PASS("Low Pass", "LOW_PASS"),
    FIR_HIGH_SHELF("FIR High Shelf", "FIR_HIGH_SHELF"),
    FIR("FIR", "FIR"),
    VXLIMITER("VX Limiter", "VX_LIMITER"),
    MEASURED("Measured", "MEASURED"),
    INPUT_SOURCE("Input Source", "INPUT_SOURCE"),
    OUTPUT_SOURCE("Output Source", "OUTPUT_SOURCE");

    private final static Logger LOGGER = LoggerFactory.getLogger(LineaFilterType.class);

    private final String typeName;

    /**
     * Prefix matched against the filter ids of the XML specification.
     * A null id excludes the type from the lookup by XML spec id.
     */
    private String xmlSpecId;

    LineaFilterType(String typeName, String xmlSpecId) {
        this.typeName = typeName;
        this.xmlSpecId = xmlSpecId;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public String getXmlSpecId() {
        return xmlSpecId;
    }

    /**
     * The input is upper-cased and matched against constant names, so FIR_HIGH_SHELF, declared
     * before FIR, wins for "fir_high_shelf1". No match returns null, and a null name throws
     * NullPointerException.
     */
    public static LineaFilterType get(String filterName) {
        return Arrays.stream(LineaFilterType.values())
                .filter(type -> filterName.toUpperCase().startsWith(type.name()))
                .findFirst()
                .orElse(null);
    }

    /**
     * This lookup is case-sensitive and, unlike get, throws IllegalArgumentException when nothing
     * matches. Types with a null id are filtered out first, because startsWith would throw on a
     * null argument.
     */
    public static LineaFilterType getByXMLSpecID(String xmlSpecFilterId) {
        var result = Arrays.stream(LineaFilterType.values())
                .filter(type -> type.getXmlSpecId() != null)
                .filter(type -> xmlSpecFilterId.startsWith(type.getXmlSpecId()))
                .findFirst()
                .orElse(null);
        if (result == null) {
            throw new IllegalArgumentException("Unable to find LineaFilterType for XML Spec ID " + xmlSpecFilterId);
        }
        return result;
    }

    @Override
    public boolean isCompatibleWith(FilterType otherType) {
        // A null otherType fails every check and gives false.
        if (equals(otherType)) return true;
        if (this == PEAK && otherType == ALL_PASS) return true;
        if (this == ALL_PASS && otherType == PEAK) return true;
        return false;
    }

    @Override
    public String toString() {
        return getTypeName();
    }
}
