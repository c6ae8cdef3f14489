/*
 * A Face described by parameters: an insertion point with an origin mode, an inclination, a
 * length, separate front and back widths, and a rotation with a type. Every one of these fields is
 * persisted. Every setter stores the value, then fires a property-changed event named after the
 * field with the old and new value. A new instance starts with origin CENTER, rotation type LOCAL
 * and all numbers at 0.
 */
package com.evberen.d3.model.project.venue.shell;

import com.evberen.d3.model.persistence.base.PersistValue;

/**
 * Represents the planar polygon defined by an origin point, dimensions and rotation.
 */
public class QuadFace extends Face {

    /**
     * Chooses which point of the quad the insert coordinates refer to. A new face uses CENTER.
     */
    public enum OriginPoint {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * Chooses whether rotate applies in local or world terms. A new face uses LOCAL.
     */
    public enum Rotate {
        LOCAL,
        WORLD
    }

    @PersistValue
    private OriginPoint originPoint = OriginPoint.CENTER;

    /**
     * The insert coordinates start at 0, so a new quad sits at the origin until they are set.
     */
    @PersistValue
    private double insertX;

    @PersistValue
    private double insertY;

    @PersistValue
    private double insertZ;

    @PersistValue
    private double inclination;

    @PersistValue
    private double length;

    /**
     * The front and back widths are stored separately, so the two ends of the quad can differ in
     * width.
     */
    @PersistValue
    private double frontWidth;

    @PersistValue
    private double backWidth;

    @PersistValue
    private Rotate rotateType = Rotate.LOCAL;

    @PersistValue
    private double rotate;

    /**
     * Constructor.
     */
    public QuadFace(long id) {
        super(id);
    }

    /**
     * Origin point and insert XYZ.
     */
    public OriginPoint getOriginPoint() {
        return originPoint;
    }

    public void setOriginPoint(OriginPoint type) {
        // The old value is taken before overwriting so the event can report both. A null type is
        // accepted and passed to listeners as the new value.
        OriginPoint oldType = originPoint;
        originPoint = type;

        // Events
        propertyListeners.invokePropertyChangedEvent("originPoint", oldType, type);
    }

    public double getInsertX() {
        return insertX;
    }

    public void setInsertX(double insertX) {
        double oldValue = this.insertX;
        this.insertX = insertX;

        // Events
        propertyListeners.invokePropertyChangedEvent("insertX", oldValue, insertX);
    }

    public double getInsertY() {
        return insertY;
    }

    public void setInsertY(double insertY) {
        double oldValue = this.insertY;
        this.insertY = insertY;

        // Events
        propertyListeners.invokePropertyChangedEvent("insertY", oldValue, insertY);
    }

    public double getInsertZ() {
        return insertZ;
    }

    public void setInsertZ(double insertZ) {
        double oldValue = this.insertZ;
        this.insertZ = insertZ;

        // Events
        propertyListeners.invokePropertyChangedEvent("insertZ", oldValue, insertZ);
    }

    /**
     * Inclination.
     */
    public double getInclination() {
        return inclination;
    }

    public void setInclination(double inclination) {
        double oldValue = this.inclination;
        this.inclination = inclination;

        // Events
        propertyListeners.invokePropertyChangedEvent("inclination", oldValue, inclination);
    }

    /**
     * Length and widths.
     */
    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        double oldValue = this.length;
        this.length = length;

        // Events
        propertyListeners.invokePropertyChangedEvent("length", oldValue, length);
    }

    public double getFrontWidth() {
        return frontWidth;
    }

    public void setFrontWidth(double frontWidth) {
        double oldValue = this.frontWidth;
        this.frontWidth = frontWidth;

        // Events
        propertyListeners.invokePropertyChangedEvent("frontWidth", oldValue, frontWidth);
    }

    public double getBackWidth() {
        return backWidth;
    }

    /**
     * Same pattern as the other setters: store the value, then fire "backWidth" with the old and
     * new width.
     */
    public void setBackWidth(double backWidth) {
        double oldValue = this.backWidth;
        this.backWidth = backWidth;

        // Events
        propertyListeners.invokePropertyChangedEvent("backWidth", oldValue, backWidth);
    }

    /**
     * Rotation.
     */
    public Rotate getRotateType() {
        return rotateType;
    }

    public void setRotateType(Rotate type) {
        // No null check is done, so a null type is stored and reported like any other value.
        Rotate oldType = rotateType;
        rotateType = type;

        // Events
        propertyListeners.invokePropertyChangedEvent("rotateType", oldType, type);
    }

    public double getRotate() {
        return rotate;
    }

    public void setRotate(double rotate) {
        // Named oldRotate, but it plays the same role as oldValue in the other setters.
        double oldRotate = this.rotate;
        this.rotate = rotate;

        // Events
        propertyListeners.invokePropertyChangedEvent("rotate", oldRotate, rotate);
    }

}
