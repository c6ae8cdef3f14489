/*
 * Stores a reference point as x, z and a segment index, all primitives.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D4ReferencePositionType", propOrder = {
    "x",
    "z",
    "segmentIndex"
})
public class D4ReferencePositionType {

    protected double x;
    protected double z;
    // An int defaulting to 0, so a file lacking this element reads as segment 0; the index is not
    // checked against any segment list here.
    protected int segmentIndex;
    public double getX() {
        return x;
    }

    public void setX(double value) {
        this.x = value;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double value) {
        this.z = value;
    }

    public int getSegmentIndex() {
        return segmentIndex;
    }

    public void setSegmentIndex(int value) {
        this.segmentIndex = value;
    }

}
