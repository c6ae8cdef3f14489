/*
 * Binds one segment of the slice line: start and end points as "x z" text, a coverage type and a
 * height offset type bound through their enum text, a height offset value, and the inherited
 * sampling choice. JAXB writes the inherited sampling elements first and then these fields in
 * propOrder.
 */
package com.evberen.common.preset.xsd.slice.recpoints;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One straight piece of the slice line with its coverage type, listening height and sampling.
 * Points are relative to the array position.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LineSegmentType", propOrder = { "startPoint", "endPoint", "coverageType", "heightOffsetType", "heightOffsetValue" })
public class LineSegmentType extends BaseSamplingChoiceType {

    // Both points are Point2DType text that is not parsed here, and each is null if its element is
    // absent.
    protected Point2DType startPoint;
    protected Point2DType endPoint;
    // Read and written as the @XmlEnumValue text, for example "hardAvoid" for HARD_AVOID.
    protected CoverageTypeEnum coverageType;
    protected HeightOffsetTypeEnum heightOffsetType;
    // This is a primitive double, so it is 0.0 when the element is missing, and a missing value
    // looks the same as an explicit 0.
    protected double heightOffsetValue;

    public Point2DType getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(Point2DType value) {
        this.startPoint = value;
    }

    public Point2DType getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(Point2DType value) {
        this.endPoint = value;
    }

    public CoverageTypeEnum getCoverageType() {
        return coverageType;
    }

    public void setCoverageType(CoverageTypeEnum value) {
        this.coverageType = value;
    }

    public HeightOffsetTypeEnum getHeightOffsetType() {
        return heightOffsetType;
    }

    public void setHeightOffsetType(HeightOffsetTypeEnum value) {
        this.heightOffsetType = value;
    }

    public double getHeightOffsetValue() {
        return heightOffsetValue;
    }

    public void setHeightOffsetValue(double value) {
        this.heightOffsetValue = value;
    }

}
