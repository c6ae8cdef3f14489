package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for ElementalGroupsType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ElementalGroupsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="elementalGroup" type="ElementalGroupType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ElementalGroupsType", propOrder = {
        "elementalGroup"
})
public class ElementalGroupsType {

    // The schema allows zero elementalGroup elements. The getter below turns that case into an
    // empty list instead of null.
    protected List<ElementalGroupType> elementalGroup;

    /**
     * Gets the value of the elementalGroup property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the elementalGroup property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getElementalGroup().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ElementalGroupType }
     * 
     * 
     */
    public List<ElementalGroupType> getElementalGroup() {
        // Creating the list on first access guarantees a non-null, mutable list that writes
        // straight back into this object.
        if (elementalGroup == null) {
            elementalGroup = new ArrayList<ElementalGroupType>();
        }
        return this.elementalGroup;
    }

}
