package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Used for D3
 * <p>
 * Java class for ClusterConnectibleType complex type.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ClusterConnectibleType", propOrder = { "cabinets" } )
public class ClusterConnectibleType extends ConnectibleType
{

    // Has the same shape as ArrayConnectibleType's cabinets; the two are kept as separate schema
    // types.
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
