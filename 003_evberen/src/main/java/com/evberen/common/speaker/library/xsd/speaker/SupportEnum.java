/*
 * Maps each support kind to its lowercase XML token and back, with value() giving the token and
 * fromValue finding the constant.
 */
package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SupportEnum.
 * 
 */
@XmlType(name = "SupportEnum")
@XmlEnum
public enum SupportEnum {

    @XmlEnumValue("flown")
    FLOWN("flown"),

    @XmlEnumValue("stack")
    STACK("stack"),

    @XmlEnumValue("pole")
    POLE("pole"),

    @XmlEnumValue("bracket")
    BRACKET("bracket"),

    @XmlEnumValue("free")
    FREE("free"),

    @XmlEnumValue("ground")
    GROUND("ground"),

    @XmlEnumValue("yoke")
    YOKE("yoke"),

    @XmlEnumValue("liftbar")
    LIFTBAR("liftbar");
    /**
     * Token written to and read from XML for this constant.
     */
    private final String value;

    SupportEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static SupportEnum fromValue(String v) {
        // Matching is exact and case-sensitive, so "Flown" finds nothing.
        for (SupportEnum c: SupportEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached for null or unmatched text, since equals(null) is false.
        throw new IllegalArgumentException(v);
    }

}
