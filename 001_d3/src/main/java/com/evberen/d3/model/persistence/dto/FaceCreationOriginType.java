package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FaceCreationOriginType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="FaceCreationOriginType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="NATIVE"/>
 *     &lt;enumeration value="SKETCH_UP"/>
 *     &lt;enumeration value="DISPLAY_2"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "FaceCreationOriginType")
@XmlEnum
public enum FaceCreationOriginType {

    NATIVE,
    SKETCH_UP,
    DISPLAY_2;

    /**
     * The XML text is exactly the constant name, so renaming a constant changes the file format.
     */
    public String value() {
        return name();
    }

    /**
     * valueOf throws IllegalArgumentException for unknown text and NullPointerException for null.
     * Matching is case-sensitive.
     */
    public static FaceCreationOriginType fromValue(String v) {
        return valueOf(v);
    }

}
