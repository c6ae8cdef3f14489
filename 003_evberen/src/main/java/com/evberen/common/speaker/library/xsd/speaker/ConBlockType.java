package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Same wrapper shape as AccConnBlockType but holds ConnectorType items inside a connectors
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConBlockType", propOrder = {
    "connectors"
})
public class ConBlockType {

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
     *         &lt;element ref="{}connector" maxOccurs="unbounded"/>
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
        "connector"
    })
    public static class Connectors {

        @XmlElement(required = true)
        protected List<ConnectorType> connector;

        /**
         * Gets the value of the connector property.
         *
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a {@code set} method for the connector property.
         *
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getConnector().add(newItem);
         * </pre>
         *
         *
         * <p>Objects of the following type(s) are allowed in the list
         * {@link ConnectorType }
         *
         *
         * @return
         *     The value of the connector property.
         */
        public List<ConnectorType> getConnector() {
            // Creates the list lazily, so an empty connector block reads as an empty list, not
            // null.
            if (connector == null) {
                connector = new ArrayList<>();
            }
            return this.connector;
        }

    }

}
