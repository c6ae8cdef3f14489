/*
 * Holds one frame's tilt angle, absolute and relative position matrices, and an optional
 * pick-point index. Most setters store the value and then report the property name with old and
 * new values through the inherited propertyListeners. The absolute matrix setter only stores its
 * value.
 */
package com.evberen.d3.model.project.soundsystem.mechanics;

import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractMechanicalPart;

import org.apache.commons.math3.linear.RealMatrix;

public class SingleFrame extends AbstractMechanicalPart implements Connectable {

    private double tiltAngle;

    private RealMatrix positionMatrix;
    private RealMatrix relativePositionMatrix;
    /**
     * Boxed so that null can mean no pick point; it starts as null.
     */
    private Integer pickPointIndex;
    public SingleFrame(long id, String libraryId) {
        super(id, libraryId);
    }

    @Override
    public double getTiltAngle() {
        return tiltAngle;
    }

    @Override
    public void setTiltAngle(double tiltAngle) {
        // The old value is read before the write so that the event can carry both values.
        final double oldValue = this.tiltAngle;
        this.tiltAngle = tiltAngle;
        propertyListeners.invokePropertyChangedEvent("tiltAngle", oldValue, tiltAngle);
    }

    @Override
    public RealMatrix getAbsolutePositionMatrix() {
        return positionMatrix;
    }

    @Override
    public void setAbsolutePositionMatrix(RealMatrix positionMatrix) {
        // Stored without raising a change event.
        this.positionMatrix = positionMatrix;
    }

    @Override
    public RealMatrix getRelativePositionMatrix() {
        return relativePositionMatrix;
    }

    @Override
    public void setRelativePositionMatrix(RealMatrix positionMatrix) {
        final RealMatrix oldValue = this.relativePositionMatrix;
        // The matrix is kept by reference, so later edits to the same RealMatrix object change
        // this frame's value without any event.
        this.relativePositionMatrix = positionMatrix;
        propertyListeners.invokePropertyChangedEvent("relativePositionMatrix", oldValue, positionMatrix);
    }

    public Integer getPickPointIndex() {
        return pickPointIndex;
    }

    public void setPickPointIndex(Integer pickPointIndex) {
        final Integer oldValue = this.pickPointIndex;
        this.pickPointIndex = pickPointIndex;
        propertyListeners.invokePropertyChangedEvent("pickPointIndex", oldValue, pickPointIndex);
    }

}
