package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FaceType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="FaceType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="vertices" type="VerticesType" minOccurs="0"/>
 *         &lt;element name="holes" type="HolesType" minOccurs="0"/>
 *         &lt;element name="origin" type="FaceCreationOriginType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FaceType", propOrder = {
        "id",
        "vertices",
        "holes",
        "origin"
})
@XmlSeeAlso({
        // This lets JAXB know the QuadFaceType subclass when FaceType is the static type, so
        // quadFace entries survive marshalling.
        QuadFaceType.class
})
public class FaceType {

    // An id of 0 means either no id was given or an explicit zero; the two cannot be told apart.
    protected long id;
    // Both vertices and holes are optional in the schema and stay null when absent.
    protected VerticesType vertices;
    protected HolesType holes;
    // The enum is written as its string name and is required in the schema. It is still null until
    // set or read.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected FaceCreationOriginType origin;

    /**
     * Gets the value of the id property.
     * 
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(long value) {
        this.id = value;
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

    /**
     * Gets the value of the origin property.
     * 
     * @return
     *         possible object is
     *         {@link FaceCreationOriginType }
     *         
     */
    public FaceCreationOriginType getOrigin() {
        return origin;
    }

    /**
     * Sets the value of the origin property.
     * 
     * @param value
     *            allowed object is
     *            {@link FaceCreationOriginType }
     *            
     */
    public void setOrigin(FaceCreationOriginType value) {
        this.origin = value;
    }

}
