package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Used for D3
 * <p>
 * Java class for CabinetType complex type.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "CabinetType", propOrder = { "boxTypeId", "tiltAngle", "hfGain", "inputConfigId" } )
public class CabinetType
{

    // Required by the schema, but JAXB does not enforce this when unmarshalling, so a missing
    // element still leaves the field null.
    @XmlElement( required = true )
    protected String boxTypeId;
    // tiltAngle and hfGain are primitives, so a missing element reads as 0.0.
    protected double tiltAngle;
    protected double hfGain;
    // Optional; it can be null.
    protected String inputConfigId;

    /**
     * Gets the value of the boxTypeId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getBoxTypeId() { return boxTypeId; }

    /**
     * Sets the value of the boxTypeId property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setBoxTypeId( String value ) { this.boxTypeId = value; }

    /**
     * Gets the value of the tiltAngle property.
     * 
     */
    public double getTiltAngle() { return tiltAngle; }

    /**
     * Sets the value of the tiltAngle property.
     * 
     */
    public void setTiltAngle( double value ) { this.tiltAngle = value; }

    /**
     * Gets the value of the hfGain property.
     * 
     */
    public double getHfGain() { return hfGain; }

    /**
     * Sets the value of the hfGain property.
     * 
     */
    public void setHfGain( double value ) { this.hfGain = value; }

    /**
     * Gets the value of the inputConfigId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getInputConfigId() { return inputConfigId; }

    /**
     * Sets the value of the inputConfigId property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setInputConfigId( String value ) { this.inputConfigId = value; }

}
