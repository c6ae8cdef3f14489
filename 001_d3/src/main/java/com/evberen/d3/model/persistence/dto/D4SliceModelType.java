/*
 * Collects the slice-model state: an optional turn angle, the user section, receiver points, start
 * and stop coverage extents, a reference position and optimiser settings, each bound to its own
 * child element in propOrder order. Every field is an object reference, so any part can be null
 * and is then left out of the XML. Readers should null-check each getter, including the receiver
 * point wrapper before calling getReceiverPoint on it.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D4SliceModelType", propOrder = {
    "turnAngle",
    "userSection",
    "receiverPoints",
    "startCoverageExtentPosition",
    "stopCoverageExtentPosition",
    "referencePosition",
    "eqOptimiser"
})
public class D4SliceModelType {

    // Boxed Double so an unset angle writes no element rather than 0.
    protected Double turnAngle;
    protected D4UserSectionType userSection;
    protected D4ReceiverPointsType receiverPoints;
    // Start and stop extents share D4Position2DType but are separate objects; this class enforces
    // no ordering between them.
    protected D4Position2DType startCoverageExtentPosition;
    protected D4Position2DType stopCoverageExtentPosition;
    protected D4ReferencePositionType referencePosition;
    protected D4EqOptimiserType eqOptimiser;
    public Double getTurnAngle() {
        return turnAngle;
    }

    public void setTurnAngle(Double value) {
        this.turnAngle = value;
    }

    public D4UserSectionType getUserSection() {
        return userSection;
    }

    public void setUserSection(D4UserSectionType value) {
        this.userSection = value;
    }

    public D4ReceiverPointsType getReceiverPoints() {
        return receiverPoints;
    }

    public void setReceiverPoints(D4ReceiverPointsType value) {
        this.receiverPoints = value;
    }

    public D4Position2DType getStartCoverageExtentPosition() {
        return startCoverageExtentPosition;
    }

    public void setStartCoverageExtentPosition(D4Position2DType value) {
        this.startCoverageExtentPosition = value;
    }

    public D4Position2DType getStopCoverageExtentPosition() {
        return stopCoverageExtentPosition;
    }

    public void setStopCoverageExtentPosition(D4Position2DType value) {
        this.stopCoverageExtentPosition = value;
    }

    public D4ReferencePositionType getReferencePosition() {
        return referencePosition;
    }

    public void setReferencePosition(D4ReferencePositionType value) {
        this.referencePosition = value;
    }

    public D4EqOptimiserType getEqOptimiser() {
        return eqOptimiser;
    }

    public void setEqOptimiser(D4EqOptimiserType value) {
        this.eqOptimiser = value;
    }

}
