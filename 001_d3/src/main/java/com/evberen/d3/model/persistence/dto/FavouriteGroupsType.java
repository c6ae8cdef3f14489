package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for FavouriteGroupsType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="FavouriteGroupsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="favouriteGroup" type="FavouriteGroupType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FavouriteGroupsType", propOrder = {
        "favouriteGroup"
})
public class FavouriteGroupsType {

    // The schema requires at least one entry, but an empty list is still allowed at runtime and is
    // not checked here.
    protected List<FavouriteGroupType> favouriteGroup;

    /**
     * Gets the value of the favouriteGroup property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the favouriteGroup property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getFavouriteGroup().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FavouriteGroupType }
     * 
     * 
     */
    public List<FavouriteGroupType> getFavouriteGroup() {
        // The live list is created on first call, so adding to it fills this object directly.
        if (favouriteGroup == null) {
            favouriteGroup = new ArrayList<FavouriteGroupType>();
        }
        return this.favouriteGroup;
    }

}
