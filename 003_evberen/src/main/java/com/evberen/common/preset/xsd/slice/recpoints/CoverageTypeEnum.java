/*
 * Maps the four coverage type names used in the XML to constants. JAXB converts through the
 * @XmlEnumValue text, and value() and fromValue convert by hand with the same strings.
 */
package com.evberen.common.preset.xsd.slice.recpoints;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "CoverageTypeEnum")
@XmlEnum
public enum CoverageTypeEnum {

    @XmlEnumValue("audience")
    AUDIENCE("audience"),

    @XmlEnumValue("avoid")
    AVOID("avoid"),

    @XmlEnumValue("hardAvoid")
    HARD_AVOID("hardAvoid"),

    @XmlEnumValue("dontCare")
    DONT_CARE("dontCare");
    private final String value;

    CoverageTypeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Searches the constants in order for an exact, case-sensitive match. "hardAvoid" gives
     * HARD_AVOID, while "HARD_AVOID", null or any other text ends in an IllegalArgumentException
     * that carries the input.
     */
    public static CoverageTypeEnum fromValue(String v) {
        for (CoverageTypeEnum c: CoverageTypeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
