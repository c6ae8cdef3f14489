package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds references by internal name to frames defined elsewhere.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetupFramesType", propOrder = {
    "frameRef"
})
public class SetupFramesType {

    // List order follows the document. Duplicate names are not rejected.
    @XmlElement(required = true)
    protected List<SetupFramesType.FrameRef> frameRef;

    /**
     * Gets the value of the frameRef property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the frameRef property.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFrameRef().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link SetupFramesType.FrameRef }
     * 
     * 
     */
    public List<SetupFramesType.FrameRef> getFrameRef() {
        // Creates the list lazily, so a missing frameRef element gives an empty list.
        if (frameRef == null) {
            frameRef = new ArrayList<SetupFramesType.FrameRef>();
        }
        // The returned list is the stored one, and changes are visible when marshalling.
        return this.frameRef;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="internalName" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "internalName"
    })
    public static class FrameRef {

        // Must match a frame's internal name exactly. The link is not checked in this class.
        @XmlElement(required = true)
        protected String internalName;

        /**
         * Gets the value of the internalName property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getInternalName() {
            return internalName;
        }

        /**
         * Sets the value of the internalName property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setInternalName(String value) {
            this.internalName = value;
        }

    }

}
