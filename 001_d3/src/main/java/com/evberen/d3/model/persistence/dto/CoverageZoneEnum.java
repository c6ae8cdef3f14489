package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for CoverageZoneEnum.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="CoverageZoneEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="AUDIENCE"/>
 *     &lt;enumeration value="AVOID"/>
 *     &lt;enumeration value="HARD_AVOID"/>
 *     &lt;enumeration value="DONT_CARE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType( name = "CoverageZoneEnum" )
@XmlEnum
public enum CoverageZoneEnum
{
    /**
     * The XML values are the constant names exactly.
     */
    AUDIENCE, AVOID, HARD_AVOID, DONT_CARE;

    public String value() { return name(); }

    /**
     * Throws IllegalArgumentException for unknown values and NullPointerException for null.
     */
    public static CoverageZoneEnum fromValue( String v ) { return valueOf( v ); }
}
