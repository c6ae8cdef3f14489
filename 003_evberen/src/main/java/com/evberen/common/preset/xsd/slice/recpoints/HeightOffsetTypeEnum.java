/*
 * Maps the three height offset kinds used in the XML to constants. JAXB converts through the
 * @XmlEnumValue text, and value() and fromValue use the same strings.
 */
package com.evberen.common.preset.xsd.slice.recpoints;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "HeightOffsetTypeEnum")
@XmlEnum
public enum HeightOffsetTypeEnum {

    @XmlEnumValue("standing")
    STANDING("standing"),

    @XmlEnumValue("seated")
    SEATED("seated"),

    @XmlEnumValue("custom")
    CUSTOM("custom");
    private final String value;

    HeightOffsetTypeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Searches the constants for an exact, case-sensitive match. "seated" gives SEATED, while
     * "Seated", null or unknown text throws an IllegalArgumentException with the input as message.
     */
    public static HeightOffsetTypeEnum fromValue(String v) {
        for (HeightOffsetTypeEnum c: HeightOffsetTypeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
