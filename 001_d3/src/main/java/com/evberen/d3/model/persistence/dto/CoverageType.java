package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Used for D3
 * <p>
 * Java class for CoverageType complex type.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "CoverageType", propOrder = { "audience", "avoid", "hardAvoid", "dontCare" } )
public class CoverageType
{

    // Any of these zones may be null when its element is missing.
    protected CoverageZoneType audience;
    protected CoverageZoneType avoid;
    protected CoverageZoneType hardAvoid;
    protected CoverageZoneType dontCare;

    /**
     * Gets the value of the audience property.
     * 
     * @return possible object is {@link CoverageZoneType }
     * 
     */
    public CoverageZoneType getAudience() { return audience; }

    /**
     * Sets the value of the audience property.
     * 
     * @param value allowed object is {@link CoverageZoneType }
     * 
     */
    public void setAudience( CoverageZoneType value ) { this.audience = value; }

    /**
     * Gets the value of the avoid property.
     * 
     * @return possible object is {@link CoverageZoneType }
     * 
     */
    public CoverageZoneType getAvoid() { return avoid; }

    /**
     * Sets the value of the avoid property.
     * 
     * @param value allowed object is {@link CoverageZoneType }
     * 
     */
    public void setAvoid( CoverageZoneType value ) { this.avoid = value; }

    /**
     * Gets the value of the hardAvoid property.
     * 
     * @return possible object is {@link CoverageZoneType }
     * 
     */
    public CoverageZoneType getHardAvoid() { return hardAvoid; }

    /**
     * Sets the value of the hardAvoid property.
     * 
     * @param value allowed object is {@link CoverageZoneType }
     * 
     */
    public void setHardAvoid( CoverageZoneType value ) { this.hardAvoid = value; }

    /**
     * Gets the value of the dontCare property.
     * 
     * @return possible object is {@link CoverageZoneType }
     * 
     */
    public CoverageZoneType getDontCare() { return dontCare; }

    /**
     * Sets the value of the dontCare property.
     * 
     * @param value allowed object is {@link CoverageZoneType }
     * 
     */
    public void setDontCare( CoverageZoneType value ) { this.dontCare = value; }

}
