package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * SetupBlockType wraps a single Setups container, which in turn holds the setup list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetupBlockType", propOrder = {
    "setups"
})
public class SetupBlockType {

    // Can be null after unmarshalling if the element is missing, because JAXB does not enforce
    // required without a schema.
    @XmlElement(required = true)
    protected SetupBlockType.Setups setups;

    /**
     * Gets the value of the setups property.
     * 
     * @return
     *     possible object is
     *     {@link SetupBlockType.Setups }
     *     
     */
    public SetupBlockType.Setups getSetups() {
        // May return null. Callers must check for null before calling getSetup.
        return setups;
    }

    /**
     * Sets the value of the setups property.
     * 
     * @param value
     *     allowed object is
     *     {@link SetupBlockType.Setups }
     *     
     */
    public void setSetups(SetupBlockType.Setups value) {
        // Passing null removes the setups element on marshalling.
        this.setups = value;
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
     *         &lt;element ref="setup" maxOccurs="unbounded"/>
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
        "setup"
    })
    public static class Setups {

        // The schema refers to a global setup element with maxOccurs unbounded, so the list keeps
        // document order.
        @XmlElement(required = true)
        protected List<SetupType> setup;

        /**
         * Gets the value of the setup property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the setup property.</p>
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getSetup().add(newItem);
         * </pre>
         * 
         * 
         * <p>Objects of the following type(s) are allowed in the list
         * {@link SetupType }
         * 
         * 
         */
        public List<SetupType> getSetup() {
            // Creates the list lazily, so an absent setup list reads as empty rather than null.
            if (setup == null) {
                setup = new ArrayList<SetupType>();
            }
            // Returns the live list, and edits to it are marshalled.
            return this.setup;
        }

    }

}
