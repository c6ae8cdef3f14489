package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for InverseMethodEnum.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="InverseMethodEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="auto-3"/>
 *     &lt;enumeration value="auto-3-weighted"/>
 *     &lt;enumeration value="ideal"/>
 *     &lt;enumeration value="kirkeby"/>
 *     &lt;enumeration value="thresholded"/>
 *     &lt;enumeration value="threshold-spread"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "InverseMethodEnum")
@XmlEnum
public enum InverseMethodEnum {

    /**
     * Each XML value uses a hyphen where the constant name uses an underscore, so name() does not
     * give the XML text. Use value() and fromValue.
     */
    @XmlEnumValue("auto-3")
    AUTO_3("auto-3"),
    @XmlEnumValue("auto-3-weighted")
    AUTO_3_WEIGHTED("auto-3-weighted"),
    @XmlEnumValue("ideal")
    IDEAL("ideal"),
    @XmlEnumValue("kirkeby")
    KIRKEBY("kirkeby"),
    @XmlEnumValue("thresholded")
    THRESHOLDED("thresholded"),
    @XmlEnumValue("threshold-spread")
    THRESHOLD_SPREAD("threshold-spread");
    private final String value;

    InverseMethodEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear, case-sensitive lookup on the XML text. For example, "auto-3" gives AUTO_3, while
     * "AUTO_3" or null throws IllegalArgumentException.
     */
    public static InverseMethodEnum fromValue(String v) {
        for (InverseMethodEnum c : InverseMethodEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
