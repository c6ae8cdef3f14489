package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for NonAudSpecEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="NonAudSpecEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="perturbed"/>
 *     &lt;enumeration value="uniform"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "NonAudSpecEnum")
@XmlEnum
public enum NonAudSpecEnum {

    @XmlEnumValue("perturbed")
    PERTURBED("perturbed"),
    @XmlEnumValue("uniform")
    UNIFORM("uniform");
    /**
     * This holds the exact XML lexical form, which is lowercase, unlike the uppercase constant
     * names.
     */
    private final String value;

    NonAudSpecEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive, so "Uniform" throws.
     */
    public static NonAudSpecEnum fromValue(String v) {
        for (NonAudSpecEnum c: NonAudSpecEnum.values()) {
            // Calling c.value.equals(v) rather than v.equals(c.value) means a null argument finds
            // no match and reaches the throw instead of causing a NullPointerException.
            if (c.value.equals(v)) {
                return c;
            }
        }
        // The message is just the rejected input, and it is "null" when null was passed.
        throw new IllegalArgumentException(v);
    }

}
