package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Used for D3
 * <p>
 * Java class for ArrayConnectibleType complex type.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ArrayConnectibleType", propOrder = { "cabinets" } )
public class ArrayConnectibleType extends ConnectibleType
{

    // May be null when the element is missing from the input, because the schema does not mark it
    // as required.
    protected CabinetsType cabinets;

    /**
     * Gets the value of the cabinets property.
     * 
     * @return possible object is {@link CabinetsType }
     * 
     */
    public CabinetsType getCabinets() { return cabinets; }

    /**
     * Sets the value of the cabinets property.
     * 
     * @param value allowed object is {@link CabinetsType }
     * 
     */
    public void setCabinets( CabinetsType value ) { this.cabinets = value; }

}
