/*
 * Enum whose XML text differs from its constant names, so each constant keeps its own string.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "RegFilterTypeEnum")
@XmlEnum
public enum RegFilterTypeEnum {

    /**
     * The annotation text must equal the constructor argument.
     */
    @XmlEnumValue("classic")
    CLASSIC("classic"),
    @XmlEnumValue("lfShelf")
    LF_SHELF("lfShelf");
    private final String value;

    RegFilterTypeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches on stored strings only: "lfShelf" gives LF_SHELF, while "LF_SHELF" throws
     * IllegalArgumentException.
     */
    public static RegFilterTypeEnum fromValue(String v) {
        for (RegFilterTypeEnum c : RegFilterTypeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
