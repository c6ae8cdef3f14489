package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Field order in propOrder fixes the element order on output: upper, then lower, then pivotAngles.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccConnectorType", propOrder = {
    "upper",
    "lower",
    "pivotAngles"
})
public class AccConnectorType {

    @XmlElement(required = true)
    protected String upper;
    @XmlElement(required = true)
    protected String lower;
    // pivotAngles has no required flag, so it is the one member here that may be absent; callers
    // must check for null.
    protected PivotAnglesType pivotAngles;

    /**
     * Gets the value of the upper property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getUpper() {
        return upper;
    }

    /**
     * Sets the value of the upper property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setUpper(String value) {
        this.upper = value;
    }

    /**
     * Gets the value of the lower property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getLower() {
        return lower;
    }

    /**
     * Sets the value of the lower property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setLower(String value) {
        this.lower = value;
    }

    /**
     * Gets the value of the pivotAngles property.
     *
     * @return
     *     possible object is
     *     {@link PivotAnglesType }
     *
     */
    public PivotAnglesType getPivotAngles() {
        return pivotAngles;
    }

    /**
     * Sets the value of the pivotAngles property.
     *
     * @param value
     *     allowed object is
     *     {@link PivotAnglesType }
     *
     */
    public void setPivotAngles(PivotAnglesType value) {
        this.pivotAngles = value;
    }

}
