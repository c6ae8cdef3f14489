package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for ComplexDataGroupsType complex type.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ComplexDataGroupsType", propOrder = { "group" } )
public class ComplexDataGroupsType
{

    protected List<ComplexDataGroupType> group;

    /**
     * Gets the value of the group property.
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list
     * will
     * be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the group property.
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getGroup().add( newItem );
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ComplexDataGroupType }
     * 
     * 
     */
    public List<ComplexDataGroupType> getGroup()
    {
        // Created lazily, so the getter never returns null.
        if ( group == null )
        {
            group = new ArrayList<ComplexDataGroupType>();
        }
        return this.group;
    }

}
