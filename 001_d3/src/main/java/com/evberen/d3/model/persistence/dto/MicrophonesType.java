package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for MicrophonesType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="MicrophonesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="microphone" type="d3:MicrophoneType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MicrophonesType", propOrder = {
    "microphone"
})
public class MicrophonesType {

    // This is the same shape as MicrophoneListType but a separate XML type, so each is bound only
    // where the schema names it.
    protected List<MicrophoneType> microphone;

    /**
     * Gets the value of the microphone property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the microphone property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMicrophone().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MicrophoneType }
     * 
     * 
     */
    public List<MicrophoneType> getMicrophone() {
        // This getter creates the list lazily, so it never returns null.
        if (microphone == null) {
            // Microphones are written in list order, and an empty list writes no microphone
            // elements.
            microphone = new ArrayList<MicrophoneType>();
        }
        return this.microphone;
    }

}
