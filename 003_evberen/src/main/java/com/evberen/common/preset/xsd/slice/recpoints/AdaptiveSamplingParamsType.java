package com.evberen.common.preset.xsd.slice.recpoints;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Sampling refined where the response changes fast; resolution (m) is the coarsest spacing.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdaptiveSamplingParamsType", propOrder = { "resolution" })
public class AdaptiveSamplingParamsType {

    // In metres. A missing element reads as 0, so an absent resolution cannot be told from 0.
    protected double resolution;

    public double getResolution() {
        return resolution;
    }

    public void setResolution(double value) {
        this.resolution = value;
    }

}
