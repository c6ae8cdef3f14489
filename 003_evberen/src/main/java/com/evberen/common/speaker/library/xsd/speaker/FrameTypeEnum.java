package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FrameTypeEnum.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="FrameTypeEnum"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="Flown"/&gt;
 *     &lt;enumeration value="Stack"/&gt;
 *     &lt;enumeration value="Transition"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 * 
 */
@XmlType(name = "FrameTypeEnum")
@XmlEnum
public enum FrameTypeEnum {
    /**
     * Each constant's string must match the schema enumeration exactly, including case, because
     * the XmlEnumValue strings are what appear in the XML.
     */
    @XmlEnumValue("Flown")
    FLOWN("Flown"), @XmlEnumValue("Stack")
    STACK("Stack"), @XmlEnumValue("Transition")
    TRANSITION("Transition");
    private final String value;

    FrameTypeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is case-sensitive, so "flown" does not match FLOWN.
     */
    public static FrameTypeEnum fromValue(String v) {
        for (FrameTypeEnum c : FrameTypeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // A null or unknown value throws an IllegalArgumentException whose message is that value.
        throw new IllegalArgumentException(v);
    }

}
