package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for KernelItemsType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="KernelItemsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="kernelItem" type="d3:KernelItemType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KernelItemsType", propOrder = {
    "kernelItem"
})
public class KernelItemsType {

    // This field stays null until first read, and an empty list writes no kernelItem elements at
    // all.
    protected List<KernelItemType> kernelItem;

    /**
     * Gets the value of the kernelItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the kernelItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getKernelItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link KernelItemType }
     * 
     * 
     */
    public List<KernelItemType> getKernelItem() {
        // Lazy creation means callers never see null, but reading the list on an object that had
        // no items also allocates an empty list.
        if (kernelItem == null) {
            // The list is not synchronized, so concurrent first calls from two threads could each
            // create a list and lose additions.
            kernelItem = new ArrayList<KernelItemType>();
        }
        return this.kernelItem;
    }

}
