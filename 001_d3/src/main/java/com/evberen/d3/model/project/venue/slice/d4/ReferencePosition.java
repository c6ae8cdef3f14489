/*
 * Holds a mutable reference point made of an x and z coordinate plus an integer segment index.
 * Each setter reports its change through the inherited Notifier, passing a property key, the old
 * value and the new value. The copy constructor copies the three fields directly, so it sends no
 * notifications. toPosition2D turns the coordinates into a Position2D and drops the segment index.
 */
package com.evberen.d3.model.project.venue.slice.d4;

import com.evberen.common.model.base.notification.Notifier;

/**
 * Posición de referencia (x, z) asociada a un índice de segmento.
 */
public class ReferencePosition extends Notifier {

    /**
     * These keys are passed to notifySet so listeners can tell which of the three fields changed.
     */
    public static final String PROP_X            = "x";
    public static final String PROP_Z            = "z";
    public static final String PROP_SEGMENT_INDEX = "segmentIndex";

    private double x;
    private double z;
    private int segmentIndex;

    public ReferencePosition() {}

    public ReferencePosition(double x, double z, int segmentIndex) {
        this.x = x;
        this.z = z;
        this.segmentIndex = segmentIndex;
    }

    public ReferencePosition(ReferencePosition other) {
        this.x = other.x;
        this.z = other.z;
        this.segmentIndex = other.segmentIndex;
    }

    public double getX() { return x; }
    public void setX(double x) {
        // The old value is captured before the assignment so the notification can carry both the
        // previous and the new value.
        double old = this.x; this.x = x;
        notifySet(PROP_X, old, x);
    }

    public double getZ() { return z; }
    public void setZ(double z) {
        double old = this.z; this.z = z;
        notifySet(PROP_Z, old, z);
    }

    public int getSegmentIndex() { return segmentIndex; }
    public void setSegmentIndex(int segmentIndex) {
        int old = this.segmentIndex; this.segmentIndex = segmentIndex;
        notifySet(PROP_SEGMENT_INDEX, old, segmentIndex);
    }

    /** Convierte a Position2D. */
    public Position2D toPosition2D() {
        // z becomes the second coordinate, so x=3.0, z=7.5, segmentIndex=2 gives Position2D(3.0,
        // 7.5).
        return new Position2D(x, z);
    }

    @Override
    public String toString() {
        return "ReferencePosition{x=" + x + ", z=" + z + ", segmentIndex=" + segmentIndex + "}";
    }
}
