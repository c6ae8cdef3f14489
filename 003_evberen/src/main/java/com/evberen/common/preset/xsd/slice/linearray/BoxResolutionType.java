/*
 * Holds the cabinet count of one elemental group as an XML integer. It is read into a BigInteger,
 * so no int size limit applies.
 */
package com.evberen.common.preset.xsd.slice.linearray;

import java.math.BigInteger;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Group size of the elemental grouping, in cabinets.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BoxResolutionType", propOrder = { "numBoxes" })
public class BoxResolutionType {

    // This is null when the numBoxes element is absent.
    protected BigInteger numBoxes;

    public BigInteger getNumBoxes() {
        return numBoxes;
    }

    public void setNumBoxes(BigInteger value) {
        this.numBoxes = value;
    }

}
