package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Exactly three markers make up a group, in the order startCoverage, endCoverage, mixPosition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceMarkerGroupType", propOrder = {
    "startCoverage",
    "endCoverage",
    "mixPosition"
})
public class SliceMarkerGroupType {

    // Each of these is required in the schema, but they may still be null on input that was not
    // validated.
    @XmlElement(required = true)
    protected SliceMarkerType startCoverage;
    @XmlElement(required = true)
    protected SliceMarkerType endCoverage;
    // Required in the schema, but it may still be null if the element is missing from the input.
    @XmlElement(required = true)
    protected SliceMarkerType mixPosition;

    /**
     * Gets the value of the startCoverage property.
     *
     * @return
     *     possible object is
     *     {@link SliceMarkerType }
     *
     */
    public SliceMarkerType getStartCoverage() {
        return startCoverage;
    }

    /**
     * Sets the value of the startCoverage property.
     *
     * @param value
     *     allowed object is
     *     {@link SliceMarkerType }
     *
     */
    public void setStartCoverage(SliceMarkerType value) {
        this.startCoverage = value;
    }

    /**
     * Gets the value of the endCoverage property.
     *
     * @return
     *     possible object is
     *     {@link SliceMarkerType }
     *
     */
    public SliceMarkerType getEndCoverage() {
        return endCoverage;
    }

    /**
     * Sets the value of the endCoverage property.
     *
     * @param value
     *     allowed object is
     *     {@link SliceMarkerType }
     *
     */
    public void setEndCoverage(SliceMarkerType value) {
        this.endCoverage = value;
    }

    /**
     * Gets the value of the mixPosition property.
     *
     * @return
     *     possible object is
     *     {@link SliceMarkerType }
     *
     */
    public SliceMarkerType getMixPosition() {
        return mixPosition;
    }

    /**
     * Sets the value of the mixPosition property.
     *
     * @param value
     *     allowed object is
     *     {@link SliceMarkerType }
     *
     */
    public void setMixPosition(SliceMarkerType value) {
        this.mixPosition = value;
    }

}
