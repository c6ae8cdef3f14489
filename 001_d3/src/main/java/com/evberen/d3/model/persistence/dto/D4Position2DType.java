/*
 * Holds a point in the x–z plane as two doubles, written in that order.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * 2D position used by the slice model persistence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D4Position2DType", propOrder = {
    "x",
    "z"
})
public class D4Position2DType {

    // Primitives, so a missing coordinate reads back as 0.0 and both coordinates are always
    // written.
    protected double x;
    protected double z;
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

}
