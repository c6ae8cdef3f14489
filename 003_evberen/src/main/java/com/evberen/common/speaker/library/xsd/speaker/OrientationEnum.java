/*
 * Binds the schema's OrientationEnum type, pairing each constant with its lower-case XML text;
 * fromValue maps that text back by exact, case-sensitive match.
 */
package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "OrientationEnum")
@XmlEnum
public enum OrientationEnum {

    @XmlEnumValue("vertical")
    VERTICAL("vertical"),

    @XmlEnumValue("horizontal")
    HORIZONTAL("horizontal");
    private final String value;

    OrientationEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * A value that matches no constant, including null, throws IllegalArgumentException with that
     * value as its message.
     */
    public static OrientationEnum fromValue(String v) {
        for (OrientationEnum c: OrientationEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
