/*
 * JAXB-bound enum mapped to XML by constant name, so value and fromValue round-trip exactly.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectionEnum")
@XmlEnum
public enum ProjectionEnum {

    PERSPECTIVE,
    PARALLEL;

    public String value() {
        return name();
    }

    /**
     * Case-sensitive, so "perspective" throws IllegalArgumentException.
     */
    public static ProjectionEnum fromValue(String v) {
        return valueOf(v);
    }

}
