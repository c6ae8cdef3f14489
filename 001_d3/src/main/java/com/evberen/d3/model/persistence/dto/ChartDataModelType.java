package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ChartDataModelType complex type.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ChartDataModelType", propOrder = { "complexDataGroups" } )
public class ChartDataModelType
{

    // May be null when the element is missing.
    protected ComplexDataGroupsType complexDataGroups;

    /**
     * Gets the value of the complexDataGroups property.
     * 
     * @return possible object is {@link ComplexDataGroupsType }
     * 
     */
    public ComplexDataGroupsType getComplexDataGroups() { return complexDataGroups; }

    /**
     * Sets the value of the complexDataGroups property.
     * 
     * @param value allowed object is {@link ComplexDataGroupsType }
     * 
     */
    public void setComplexDataGroups( ComplexDataGroupsType value ) { this.complexDataGroups = value; }

}
