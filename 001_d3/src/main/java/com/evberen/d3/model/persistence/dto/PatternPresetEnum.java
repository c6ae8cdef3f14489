/*
 * JAXB-bound preset constants whose XML text is exactly the constant name.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "PatternPresetEnum")
@XmlEnum
public enum PatternPresetEnum {

    BOOKEND,
    BUTTRESS,
    UNIFORM;

    public String value() {
        return name();
    }

    /**
     * Matching is case-sensitive; unknown text throws IllegalArgumentException.
     */
    public static PatternPresetEnum fromValue(String v) {
        return valueOf(v);
    }

}
