package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for FacesType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="FacesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;choice maxOccurs="unbounded" minOccurs="0">
 *           &lt;element name="face" type="FaceType"/>
 *           &lt;element name="quadFace" type="QuadFaceType"/>
 *         &lt;/choice>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FacesType", propOrder = {
        "faceOrQuadFace"
})
public class FacesType {

    // Each list entry's concrete class chooses the element name: a QuadFaceType is written as
    // quadFace, a plain FaceType as face. Entries keep their file order.
    @XmlElements({
            @XmlElement(name = "face"),
            @XmlElement(name = "quadFace", type = QuadFaceType.class)
    })
    protected List<FaceType> faceOrQuadFace;

    /**
     * Gets the value of the faceOrQuadFace property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the faceOrQuadFace property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getFaceOrQuadFace().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FaceType }
     * {@link QuadFaceType }
     * 
     * 
     */
    public List<FaceType> getFaceOrQuadFace() {
        // Lazy creation returns an empty list when no face elements exist, never null.
        if (faceOrQuadFace == null) {
            faceOrQuadFace = new ArrayList<FaceType>();
        }
        return this.faceOrQuadFace;
    }

}
