package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OriginPointType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="OriginPointType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="LEFT"/>
 *     &lt;enumeration value="CENTER"/>
 *     &lt;enumeration value="RIGHT"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "OriginPointType")
@XmlEnum
public enum OriginPointType {

    /**
     * Constant names double as the XML values, so renaming one breaks files that already exist.
     */
    LEFT,
    CENTER,
    RIGHT;

    public String value() {
        // This returns name(), so the XML form is always the uppercase constant name.
        return name();
    }

    public static OriginPointType fromValue(String v) {
        // valueOf is case-sensitive, throws IllegalArgumentException for unknown text and
        // NullPointerException for null.
        return valueOf(v);
    }

}
