package com.evberen.common.model.filters.mandolin.base;

import com.evberen.common.model.filters.base.FilterType;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An enumeration of Mandolin Filter types.
 */

public enum MandolinFilterType implements FilterType {

    /**
     * Lookups match by prefix and take the first hit in declaration order, so a constant whose id
     * or name is a prefix of a later one shadows it. For example, get("FIR_HIGH_SHELF") returns
     * FIR_HIGH_SHELF only because that constant is declared before FIR.
     */
    AUDIO_SOURCE("Audio Source", "AUDIO_SOURCE")
    , MUTE("Mute", "MUTE")
    , GAIN("Gain", "GAIN")
    , DELAY("Delay", "DELAY")
    , PHASE("Phase", "PHASE")
    , PEQ("PEQ", "PEQ")
    , HIGH_PASS("High Pass", "HIGH_PASS")
    , LOW_SHELF("Low Shelf", "LOW_SHELF")
    , HIGH_SHELF("High Shelf", "HIGH_SHELF")
    , LOW_PASS("Low Pass", "LOW_PASS")
    , FIR_HIGH_SHELF("FIR High Shelf", "FIR_HIGH_SHELF")
    , FIR("FIR", "FIR")
    , VXLIMITER("VX Limiter", "VX_LIMITER")
    , NOISE_GATE("Noise Gate", "NOISE_GATE")
    , OUTPUT_SOURCE("Output Source", "OUTPUT_SOURCE");



    private static final Logger LOGGER
            = LoggerFactory.getLogger(MandolinFilterType.class);

    /**
     * The pretty name of this type of filter.
     */
    private final String typeName;

    /**
     * The 'official' Mandolin XML Spec filter ID/name.
     */
    private String xmlSpecId;


    private MandolinFilterType(final String typeName, final String xmlSpecId) {
        this.typeName = typeName;
        this.xmlSpecId = xmlSpecId;
    }


    /**
     * @{inheritDoc}
     */
    @Override
    public String getTypeName() {
        return typeName;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public String getXmlSpecId() {
        return xmlSpecId;
    }


    /**
     * Returns the {@link MandolinFilterType} whose {@code xmlSpecId} the given {@code xmlSpecFilterId} starts with.
     *
     * @param xmlSpecFilterId The "official" Mandolin XML Specification filter id.
     *
     * @return The filter type that matches the given {@code xmlSpecFilterId}, or {@code null} if none matched.
     */
    public static MandolinFilterType getByXMLSpecID(final String xmlSpecFilterId) {
        // Prefix match, so an id carrying a suffix such as "PEQ_3" still resolves to PEQ; a null
        // argument throws NullPointerException.
        MandolinFilterType result = Arrays.stream(values())
                .filter(type -> xmlSpecFilterId.startsWith(type.getXmlSpecId()))
                .findFirst()
                .orElse( null );

        // A miss is logged and null is returned rather than thrown, so callers must check for
        // null.
        if (result == null) {
            LOGGER.error("Unable to find LineaFilterType for XML Spec ID '{}'", xmlSpecFilterId);
        }
        return result;
    }
    /**
     * Returns the corresponding filter type for the given {@code filterName}, or {@code null} if no
     * types matched.
     *
     * @param filterName The filter name to search for.
     *
     * @return Returns the filter type matched by the given filter name.
     */
    public static MandolinFilterType get(final String filterName) {
        // Matches on the upper-cased constant name, not the XML spec id. The two differ for
        // VXLIMITER, so "VX_LIMITER" is found only by getByXMLSpecID. Nothing is logged on a miss,
        // and a null filterName throws NullPointerException.
        return Arrays.stream(MandolinFilterType.values()).filter(type -> filterName.toUpperCase().startsWith(type.name())).findFirst().orElse(null);
    }


    /**
     * Returns whether this enumeration is compatible with {@code otherType}.
     *
     * @param otherType The other filter type to check against.
     */
    @Override
    public boolean isCompatibleWith(FilterType otherType) {

        // Compatibility is plain identity, so no two distinct types are ever compatible.
        return equals(otherType);
    }


    /**
     * Returns the {@link #typeName} of this filter type.
     */
    @Override
    public String toString() {
        return getTypeName();
    }

}
