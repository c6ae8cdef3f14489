package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Limits are kept per box type, matched by internalName; this nested BoxType is a different class
 * from the top-level BoxType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BoxLimitsType", propOrder = {
    "boxType"
})
public class BoxLimitsType {

    @XmlElement(required = true)
    protected List<BoxType> boxType;

    /**
     * Gets the value of the boxType property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the boxType property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getBoxType().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link BoxLimitsType.BoxType }
     *
     *
     * @return
     *     The value of the boxType property.
     */
    public List<BoxType> getBoxType() {
        // Lazy creation gives an empty list instead of null when no limits are listed.
        if (boxType == null) {
            boxType = new ArrayList<>();
        }
        return this.boxType;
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
     *         &lt;element ref="{}internalName"/>
     *         &lt;element ref="{}maxNumber"/>
     *         &lt;element ref="{}defNumber"/>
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
        "internalName",
        "maxNumber",
        "defNumber"
    })
    public static class BoxType {

        @XmlElement(required = true)
        protected String internalName;
        // maxNumber and defNumber are BigInteger, so no size limit applies on reading, and nothing
        // here checks that defNumber is no greater than maxNumber.
        @XmlElement(required = true)
        protected BigInteger maxNumber;
        @XmlElement(required = true)
        protected BigInteger defNumber;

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

        /**
         * Gets the value of the maxNumber property.
         *
         * @return
         *     possible object is
         *     {@link BigInteger }
         *
         */
        public BigInteger getMaxNumber() {
            return maxNumber;
        }

        /**
         * Sets the value of the maxNumber property.
         *
         * @param value
         *     allowed object is
         *     {@link BigInteger }
         *
         */
        public void setMaxNumber(BigInteger value) {
            this.maxNumber = value;
        }

        /**
         * Gets the value of the defNumber property.
         *
         * @return
         *     possible object is
         *     {@link BigInteger }
         *
         */
        public BigInteger getDefNumber() {
            return defNumber;
        }

        /**
         * Sets the value of the defNumber property.
         *
         * @param value
         *     allowed object is
         *     {@link BigInteger }
         *
         */
        public void setDefNumber(BigInteger value) {
            this.defNumber = value;
        }

    }

}
