package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for BoxResolutionType complex type.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "BoxResolutionType", propOrder = { "numBoxes" } )
public class BoxResolutionType
{

    // A primitive int, so when the element is missing it reads as 0 and cannot be told apart from
    // an explicit zero.
    protected int numBoxes;

    /**
     * Gets the value of the numBoxes property.
     * 
     */
    public int getNumBoxes() { return numBoxes; }

    /**
     * Sets the value of the numBoxes property.
     * 
     */
    public void setNumBoxes( int value ) { this.numBoxes = value; }

}
