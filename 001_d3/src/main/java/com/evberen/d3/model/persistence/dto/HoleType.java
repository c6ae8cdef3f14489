package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for HoleType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="HoleType">
 *   &lt;complexContent>
 *     &lt;extension base="AbstractVenueEntityType">
 *       &lt;sequence>
 *         &lt;element name="vertices" type="VerticesType"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HoleType", propOrder = {
        "vertices"
})
public class HoleType extends AbstractVenueEntityType {
    // The schema requires vertices, but the field stays null until set or read.
    protected VerticesType vertices;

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

}
