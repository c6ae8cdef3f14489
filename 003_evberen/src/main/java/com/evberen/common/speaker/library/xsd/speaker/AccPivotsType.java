package com.evberen.common.speaker.library.xsd.speaker;

import com.evberen.common.speaker.library.adapters.Vector3Adapter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of named pivot points; the names are plain strings and nothing here checks them for
 * duplicates.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccPivotsType", propOrder = {
    "accPivot"
})
public class AccPivotsType {

    @XmlElement(required = true)
    protected List<AccPivot> accPivot;

    /**
     * Gets the value of the accPivot property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the accPivot property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getAccPivot().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link AccPivotsType.AccPivot }
     *
     *
     * @return
     *     The value of the accPivot property.
     */
    public List<AccPivot> getAccPivot() {
        // Lazy creation means an empty or missing list reads as an empty ArrayList, not null, and
        // the getter hands back the live list that JAXB fills.
        if (accPivot == null) {
            accPivot = new ArrayList<>();
        }
        return this.accPivot;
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
     *         &lt;element ref="{}name"/>
     *         &lt;element ref="{}position"/>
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
        "name",
        "position"
    })
    public static class AccPivot {

        @XmlElement(required = true)
        protected String name;
        // Position is converted through Vector3Adapter, so its XML text form is whatever that
        // adapter reads and writes, not the nested elements of Vector3Type.
        @XmlElement(required = true)
        @XmlJavaTypeAdapter(Vector3Adapter.class)
        protected Vector3Type position;

        /**
         * Gets the value of the name property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getName() {
            return name;
        }

        /**
         * Sets the value of the name property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setName(String value) {
            this.name = value;
        }

        /**
         * Gets the value of the position property.
         *
         * @return
         *     possible object is
         *     {@link Vector3Type }
         *
         */
        public Vector3Type getPosition() {
            return position;
        }

        /**
         * Sets the value of the position property.
         *
         * @param value
         *     allowed object is
         *     {@link Vector3Type }
         *
         */
        public void setPosition(Vector3Type value) {
            this.position = value;
        }

    }

}
