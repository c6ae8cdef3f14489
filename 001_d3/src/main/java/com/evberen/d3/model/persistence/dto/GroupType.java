package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for GroupType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="GroupType">
 *   &lt;complexContent>
 *     &lt;extension base="AbstractVenueEntityType">
 *       &lt;sequence>
 *         &lt;element name="groups" type="GroupsType" minOccurs="0"/>
 *         &lt;element name="faces" type="FacesType" minOccurs="0"/>
 *         &lt;element name="vertices" type="VerticesType" minOccurs="0"/>
 *         &lt;element name="holes" type="HolesType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupType", propOrder = {
        "groups",
        "faces",
        "vertices",
        "holes"
})
public class GroupType extends AbstractVenueEntityType {

    // Every child here is optional and null when absent. groups makes the structure recursive, so
    // a GroupType can hold nested groups to any depth.
    protected GroupsType groups;
    protected FacesType faces;
    // These vertices and holes belong to this group directly, apart from those held by its faces.
    protected VerticesType vertices;
    protected HolesType holes;

    /**
     * Gets the value of the groups property.
     * 
     * @return
     *         possible object is
     *         {@link GroupsType }
     *         
     */
    public GroupsType getGroups() {
        return groups;
    }

    /**
     * Sets the value of the groups property.
     * 
     * @param value
     *            allowed object is
     *            {@link GroupsType }
     *            
     */
    public void setGroups(GroupsType value) {
        this.groups = value;
    }

    /**
     * Gets the value of the faces property.
     * 
     * @return
     *         possible object is
     *         {@link FacesType }
     *         
     */
    public FacesType getFaces() {
        return faces;
    }

    /**
     * Sets the value of the faces property.
     * 
     * @param value
     *            allowed object is
     *            {@link FacesType }
     *            
     */
    public void setFaces(FacesType value) {
        this.faces = value;
    }

    /**
     * Gets the value of the vertices property.
     * 
     * @return
     *         possible object is
     *         {@link VerticesType }
     *         
     */
    public VerticesType getVertices() {
        return vertices;
    }

    /**
     * Sets the value of the vertices property.
     * 
     * @param value
     *            allowed object is
     *            {@link VerticesType }
     *            
     */
    public void setVertices(VerticesType value) {
        this.vertices = value;
    }

    /**
     * Gets the value of the holes property.
     * 
     * @return
     *         possible object is
     *         {@link HolesType }
     *         
     */
    public HolesType getHoles() {
        return holes;
    }

    /**
     * Sets the value of the holes property.
     * 
     * @param value
     *            allowed object is
     *            {@link HolesType }
     *            
     */
    public void setHoles(HolesType value) {
        this.holes = value;
    }

}
