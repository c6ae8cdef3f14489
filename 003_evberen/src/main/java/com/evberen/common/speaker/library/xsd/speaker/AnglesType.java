package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of angle choices, each pairing display text with its numeric value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnglesType", propOrder = {
    "angle"
})
public class AnglesType {

    @XmlElement(required = true)
    protected List<Angle> angle;

    /**
     * Gets the value of the angle property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the angle property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getAngle().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link AnglesType.Angle }
     *
     *
     * @return
     *     The value of the angle property.
     */
    public List<Angle> getAngle() {
        // Lazy creation keeps the getter from returning null, and changes made through the
        // returned list go straight into this object.
        if (angle == null) {
            angle = new ArrayList<>();
        }
        return this.angle;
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
     *         &lt;element ref="{}display"/>
     *         &lt;element ref="{}real"/>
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
        "display",
        "real"
    })
    public static class Angle {

        @XmlElement(required = true)
        protected String display;
        // The real value is kept apart from the display text, so the two can differ, for example
        // display "5°" beside real 5.0; nothing links them.
        @XmlElement(required = true)
        protected BigDecimal real;

        /**
         * Gets the value of the display property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getDisplay() {
            return display;
        }

        /**
         * Sets the value of the display property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setDisplay(String value) {
            this.display = value;
        }

        /**
         * Gets the value of the real property.
         *
         * @return
         *     possible object is
         *     {@link BigDecimal }
         *
         */
        public BigDecimal getReal() {
            return real;
        }

        /**
         * Sets the value of the real property.
         *
         * @param value
         *     allowed object is
         *     {@link BigDecimal }
         *
         */
        public void setReal(BigDecimal value) {
            this.real = value;
        }

    }

}
