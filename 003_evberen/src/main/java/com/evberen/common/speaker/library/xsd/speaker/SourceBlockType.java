package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * SourceBlockType wraps a SourceDefinitions container, matching the nested XML structure.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SourceBlockType", propOrder = {
    "sourceDefinitions"
})
public class SourceBlockType {

    // Left null if the element is missing, because the required flag is not enforced without a
    // schema.
    @XmlElement(required = true)
    protected SourceBlockType.SourceDefinitions sourceDefinitions;

    /**
     * Gets the value of the sourceDefinitions property.
     * 
     * @return
     *     possible object is
     *     {@link SourceBlockType.SourceDefinitions }
     *     
     */
    public SourceBlockType.SourceDefinitions getSourceDefinitions() {
        // May return null. Check it before calling getSourceDefinition.
        return sourceDefinitions;
    }

    /**
     * Sets the value of the sourceDefinitions property.
     * 
     * @param value
     *     allowed object is
     *     {@link SourceBlockType.SourceDefinitions }
     *     
     */
    public void setSourceDefinitions(SourceBlockType.SourceDefinitions value) {
        this.sourceDefinitions = value;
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
     *         &lt;element ref="sourceDefinition" maxOccurs="unbounded"/>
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
        "sourceDefinition"
    })
    public static class SourceDefinitions {

        // This refers to a global sourceDefinition element, with unbounded occurrences kept in
        // document order.
        @XmlElement(required = true)
        protected List<SourceDefinitionType> sourceDefinition;

        /**
         * Gets the value of the sourceDefinition property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the sourceDefinition property.</p>
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getSourceDefinition().add(newItem);
         * </pre>
         * 
         * 
         * <p>Objects of the following type(s) are allowed in the list
         * {@link SourceDefinitionType }
         * 
         * 
         */
        public List<SourceDefinitionType> getSourceDefinition() {
            // Creates the list lazily, so an absent list reads as empty.
            if (sourceDefinition == null) {
                sourceDefinition = new ArrayList<SourceDefinitionType>();
            }
            // This is the live list, and additions are marshalled.
            return this.sourceDefinition;
        }

    }

}
