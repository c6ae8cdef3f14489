/*
 * Two JAXB-bound rotation constants written to XML under their own names.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "RotateType")
@XmlEnum
public enum RotateType {

    LOCAL,
    WORLD;

    public String value() {
        return name();
    }

    /**
     * Unknown or differently cased text throws IllegalArgumentException.
     */
    public static RotateType fromValue(String v) {
        return valueOf(v);
    }

}
