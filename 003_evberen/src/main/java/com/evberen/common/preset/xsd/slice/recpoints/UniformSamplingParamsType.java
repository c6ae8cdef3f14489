/*
 * Binds one double, the spacing between receiver points, to the schema type
 * UniformSamplingParamsType, field by field.
 */
package com.evberen.common.preset.xsd.slice.recpoints;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Uniform sampling of a line: one receiver point every resolution metres.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UniformSamplingParamsType", propOrder = { "resolution" })
public class UniformSamplingParamsType {

    // A primitive, so it reads as 0.0 when never set or absent from the XML.
    protected double resolution;

    public double getResolution() {
        return resolution;
    }

    public void setResolution(double value) {
        this.resolution = value;
    }

}
