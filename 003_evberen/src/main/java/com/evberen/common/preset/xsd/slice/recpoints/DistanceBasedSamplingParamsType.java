package com.evberen.common.preset.xsd.slice.recpoints;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Sampling whose spacing grows with the distance from the source; resolution (m) is the spacing at
 * the reference distance.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DistanceBasedSamplingParamsType", propOrder = { "resolution" })
public class DistanceBasedSamplingParamsType {

    // In metres. A missing element reads as 0, the same as an explicit 0.
    protected double resolution;

    public double getResolution() {
        return resolution;
    }

    public void setResolution(double value) {
        this.resolution = value;
    }

}
