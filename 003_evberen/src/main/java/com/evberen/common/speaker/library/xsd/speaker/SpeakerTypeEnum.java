/*
 * Lists the three speaker system kinds, and the XML text for each is the constant name itself.
 */
package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SpeakerTypeEnum.
 * 
 */
@XmlType(name = "SpeakerTypeEnum")
@XmlEnum
public enum SpeakerTypeEnum {

    LA,

    LS,

    CL;

    public String value() {
        return name();
    }

    /**
     * Unknown names make valueOf throw IllegalArgumentException.
     */
    public static SpeakerTypeEnum fromValue(String v) {
        return valueOf(v);
    }

}
