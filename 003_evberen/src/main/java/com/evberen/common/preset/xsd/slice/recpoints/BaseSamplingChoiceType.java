/*
 * Holds a choice of sampling method. The four default-parameter types and LineSegmentType extend
 * this class, and JAXB writes these three elements before any subclass element. Callers tell the
 * chosen method by which field is non-null. Setting one field does not clear the other two.
 */
package com.evberen.common.preset.xsd.slice.recpoints;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * How receiver points are sampled along a line: one of uniform, distance based or adaptive
 * sampling (the one that is set).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseSamplingChoiceType", propOrder = { "uniformSamplingParams", "distanceBasedSamplingParams", "adaptiveSamplingParams" })
public class BaseSamplingChoiceType {

    // All three fields start null. A document that has only adaptiveSamplingParams leaves the
    // uniform and distance-based fields null after reading, and a null field is left out on
    // output.
    protected UniformSamplingParamsType uniformSamplingParams;
    protected DistanceBasedSamplingParamsType distanceBasedSamplingParams;
    protected AdaptiveSamplingParamsType adaptiveSamplingParams;

    public UniformSamplingParamsType getUniformSamplingParams() {
        return uniformSamplingParams;
    }

    public void setUniformSamplingParams(UniformSamplingParamsType value) {
        this.uniformSamplingParams = value;
    }

    public DistanceBasedSamplingParamsType getDistanceBasedSamplingParams() {
        return distanceBasedSamplingParams;
    }

    public void setDistanceBasedSamplingParams(DistanceBasedSamplingParamsType value) {
        this.distanceBasedSamplingParams = value;
    }

    public AdaptiveSamplingParamsType getAdaptiveSamplingParams() {
        return adaptiveSamplingParams;
    }

    public void setAdaptiveSamplingParams(AdaptiveSamplingParamsType value) {
        this.adaptiveSamplingParams = value;
    }

}
