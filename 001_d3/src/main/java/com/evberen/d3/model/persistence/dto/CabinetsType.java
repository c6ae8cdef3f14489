package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for D3
 * <p>
 * Java class for CabinetsType complex type.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "CabinetsType", propOrder = { "cabinet" } )
public class CabinetsType
{

    // Created lazily, so getCabinet never returns null and callers add items to the returned list.
    protected List<CabinetType> cabinet;

    /**
     * Gets the value of the cabinet property.
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list
     * will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the cabinet property.
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getCabinet().add( newItem );
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link CabinetType }
     * 
     * 
     */
    public List<CabinetType> getCabinet()
    {
        // Allocated on first access, so a missing element and an empty list look the same to
        // callers.
        if ( cabinet == null )
        {
            cabinet = new ArrayList<CabinetType>();
        }
        return this.cabinet;
    }

}
