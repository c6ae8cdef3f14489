package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AudienceHeightTypeEnum.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="AudienceHeightTypeEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="STANDING"/>
 *     &lt;enumeration value="SEATING"/>
 *     &lt;enumeration value="CUSTOM"/>
 *     &lt;enumeration value="NONE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType( name = "AudienceHeightTypeEnum" )
@XmlEnum
public enum AudienceHeightTypeEnum
{
    /**
     * The XML values are the constant names exactly, so value() and fromValue() just map to and
     * from name().
     */
    STANDING, SEATING, CUSTOM, NONE;

    public String value() { return name(); }

    /**
     * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
     * null.
     */
    public static AudienceHeightTypeEnum fromValue( String v ) { return valueOf( v ); }
}
