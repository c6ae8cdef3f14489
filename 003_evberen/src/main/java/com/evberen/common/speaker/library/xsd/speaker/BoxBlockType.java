package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the box types in a boxTypes element, so the XML nests boxType elements one level below
 * this block.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BoxBlockType", propOrder = {
    "boxTypes"
})
public class BoxBlockType {

    @XmlElement(required = true)
    protected BoxTypes boxTypes;

    /**
     * Gets the value of the boxTypes property.
     *
     * @return
     *     possible object is
     *     {@link BoxTypes }
     *
     */
    public BoxTypes getBoxTypes() {
        return boxTypes;
    }

    /**
     * Sets the value of the boxTypes property.
     *
     * @param value
     *     allowed object is
     *     {@link BoxTypes }
     *
     */
    public void setBoxTypes(BoxTypes value) {
        this.boxTypes = value;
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
     *         &lt;element ref="{}boxType" maxOccurs="unbounded"/>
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
        "boxType"
    })
    public static class BoxTypes {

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
         * {@link BoxType }
         *
         *
         * @return
         *     The value of the boxType property.
         */
        public List<BoxType> getBoxType() {
            // Creates the list on first use, so a block with no boxType elements gives an empty
            // list, not null.
            if (boxType == null) {
                boxType = new ArrayList<>();
            }
            return this.boxType;
        }

    }

}
