package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for D4UserSectionType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="D4UserSectionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="vertices" type="D4UserSectionVerticesType"/>
 *         &lt;element name="segments" type="D4UserSectionSegmentsType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D4UserSectionType", propOrder = {
        "vertices",
        "segments"
})
public class D4UserSectionType {

    // Both fields stay null until set or unmarshalled, so callers must check them before walking
    // vertices or segments. With FIELD access, JAXB reads and writes these fields directly,
    // bypassing the setters.
    protected D4UserSectionVerticesType vertices;
    // The propOrder on the class fixes segments after vertices in the written XML. Renaming either
    // field also means updating propOrder, or the JAXB context fails to build.
    protected D4UserSectionSegmentsType segments;

    /**
     * Gets the value of the vertices property.
     * 
     * @return
     *         possible object is
     *         {@link D4UserSectionVerticesType }
     *         
     */
    public D4UserSectionVerticesType getVertices() {
        // Returns null when the element was absent; no empty holder is created here.
        return vertices;
    }

    /**
     * Sets the value of the vertices property.
     * 
     * @param value
     *            allowed object is
     *            {@link D4UserSectionVerticesType }
     *            
     */
    public void setVertices(D4UserSectionVerticesType value) {
        this.vertices = value;
    }

    /**
     * Gets the value of the segments property.
     * 
     * @return
     *         possible object is
     *         {@link D4UserSectionSegmentsType }
     *         
     */
    public D4UserSectionSegmentsType getSegments() {
        return segments;
    }

    /**
     * Sets the value of the segments property.
     * 
     * @param value
     *            allowed object is
     *            {@link D4UserSectionSegmentsType }
     *            
     */
    public void setSegments(D4UserSectionSegmentsType value) {
        this.segments = value;
    }

}
