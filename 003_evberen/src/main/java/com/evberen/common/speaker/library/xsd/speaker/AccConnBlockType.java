package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Field access means JAXB reads and writes the fields directly and never calls these getters or
 * setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccConnBlockType", propOrder = {
    "connectors"
})
public class AccConnBlockType {

    // required=true only shapes the generated schema and marshalling; unmarshalling a document
    // without connectors still leaves the field null.
    @XmlElement(required = true)
    protected Connectors connectors;

    /**
     * Gets the value of the connectors property.
     *
     * @return
     *     possible object is
     *     {@link Connectors }
     *
     */
    public Connectors getConnectors() {
        return connectors;
    }

    /**
     * Sets the value of the connectors property.
     *
     * @param value
     *     allowed object is
     *     {@link Connectors }
     *
     */
    public void setConnectors(Connectors value) {
        this.connectors = value;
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
     *         &lt;element ref="{}accConnector" maxOccurs="unbounded"/>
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
        "accConnector"
    })
    public static class Connectors {

        @XmlElement(required = true)
        protected List<AccConnectorType> accConnector;

        /**
         * Gets the value of the accConnector property.
         *
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a {@code set} method for the accConnector property.
         *
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getAccConnector().add(newItem);
         * </pre>
         *
         *
         * <p>Objects of the following type(s) are allowed in the list
         * {@link AccConnectorType }
         *
         *
         * @return
         *     The value of the accConnector property.
         */
        public List<AccConnectorType> getAccConnector() {
            // Creates the list lazily, so callers never see null even when the XML held no
            // accConnector elements, and the first call on an empty object allocates a list.
            if (accConnector == null) {
                accConnector = new ArrayList<>();
            }
            return this.accConnector;
        }

    }

}
