package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigDecimal;

/**
 * All three offsets are BigDecimal, so values keep the exact decimal digits and scale from the XML
 * with no floating-point rounding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccessoryAnglesType", propOrder = {
    "tiltOffset",
    "turnOffset",
    "rollOffset"
})
public class AccessoryAnglesType {

    // Tilt, turn and roll must appear in this order in the XML because of propOrder; a reordered
    // document may not map as expected.
    @XmlElement(required = true)
    protected BigDecimal tiltOffset;
    @XmlElement(required = true)
    protected BigDecimal turnOffset;
    @XmlElement(required = true)
    protected BigDecimal rollOffset;

    /**
     * Gets the value of the tiltOffset property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getTiltOffset() {
        return tiltOffset;
    }

    /**
     * Sets the value of the tiltOffset property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setTiltOffset(BigDecimal value) {
        this.tiltOffset = value;
    }

    /**
     * Gets the value of the turnOffset property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getTurnOffset() {
        return turnOffset;
    }

    /**
     * Sets the value of the turnOffset property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setTurnOffset(BigDecimal value) {
        this.turnOffset = value;
    }

    /**
     * Gets the value of the rollOffset property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getRollOffset() {
        return rollOffset;
    }

    /**
     * Sets the value of the rollOffset property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setRollOffset(BigDecimal value) {
        this.rollOffset = value;
    }

}
