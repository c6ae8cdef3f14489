package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for D4UserSectionVerticesType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="D4UserSectionVerticesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="vertex" type="D4UserSectionVertexType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D4UserSectionVerticesType", propOrder = {
        "vertex"
})
public class D4UserSectionVerticesType {

    @XmlElement(name="vertex")
    protected List<D4UserSectionVertexType> vertex;

    /**
     * Gets the value of the vertex property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vertex property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getVertex().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link D4UserSectionVertexType }
     * 
     * 
     */
    public List<D4UserSectionVertexType> getVertex() {
        // The list is created lazily, so this getter never returns null, even when the XML held no
        // vertex elements. An empty vertices element therefore shows up as an empty list.
        if (vertex == null) {
            vertex = new ArrayList<D4UserSectionVertexType>();
        }
        // This is the live backing list, not a copy, so adding to it is the only way to fill it
        // because no setter exists.
        return this.vertex;
    }

}
