/*
 * JAXB-bound marker kinds whose XML form is the exact constant name, underscores included.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "SliceMarkerTypeEnum")
@XmlEnum
public enum SliceMarkerTypeEnum {

    START_COVERAGE,
    END_COVERAGE,
    MIX_POSITION;

    public String value() {
        return name();
    }

    /**
     * "START_COVERAGE" parses, but "startCoverage" throws IllegalArgumentException.
     */
    public static SliceMarkerTypeEnum fromValue(String v) {
        return valueOf(v);
    }

}
