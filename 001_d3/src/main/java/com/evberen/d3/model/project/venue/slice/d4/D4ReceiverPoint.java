package com.evberen.d3.model.project.venue.slice.d4;

import com.evberen.common.model.base.notification.Notifier;

/**
 * A single discrete receiver point within a D4 slice.
 *
 * <p>Receiver points are placed as (X,Z) coordinates in metres and carry a coverage type
 * and a listening height.
 */
public class D4ReceiverPoint extends Notifier {

    /**
     * Property names passed to notifySet; listeners match on these strings.
     */
    public static final String PROP_X = "x";
    public static final String PROP_Z = "z";
    public static final String PROP_COVERAGE_TYPE = "coverageType";
    public static final String PROP_LISTENING_HEIGHT = "listeningHeight";

    /** Slice-local X coordinate in metres. */
    private double x;

    /** Slice-local Z coordinate in metres. */
    private double z;

    /** Coverage type requirement for this receiver point. */
    private CoverageType coverageType;

    /** Listening height mode for this receiver point. */
    private ListeningHeight listeningHeight;

    /** No-arg constructor. */
    public D4ReceiverPoint() {
    }

    /**
     * Creates a receiver point at the specified position.
     *
     * @param x               slice-local X coordinate in metres
     * @param z               slice-local Z coordinate in metres
     * @param coverageType    the coverage type requirement
     * @param listeningHeight the listening height mode
     */
    public D4ReceiverPoint(double x, double z, CoverageType coverageType, ListeningHeight listeningHeight) {
        // Coverage type and listening height may be null; nothing here checks them.
        this.x = x;
        this.z = z;
        this.coverageType = coverageType;
        this.listeningHeight = listeningHeight;
    }

    /**
     * Copy constructor.
     *
     * @param original the receiver point to copy
     */
    public D4ReceiverPoint(D4ReceiverPoint original) {
        this.x = original.x;
        this.z = original.z;
        // Coverage type and listening height are shared, not copied; both are immutable, so the
        // copy is still independent.
        this.coverageType = original.coverageType;
        this.listeningHeight = original.listeningHeight;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        double old = this.x;
        this.x = x;
        notifySet(PROP_X, old, x);
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        double old = this.z;
        this.z = z;
        notifySet(PROP_Z, old, z);
    }

    public CoverageType getCoverageType() {
        return coverageType;
    }

    public void setCoverageType(CoverageType coverageType) {
        CoverageType old = this.coverageType;
        this.coverageType = coverageType;
        notifySet(PROP_COVERAGE_TYPE, old, coverageType);
    }

    public ListeningHeight getListeningHeight() {
        return listeningHeight;
    }

    public void setListeningHeight(ListeningHeight listeningHeight) {
        ListeningHeight old = this.listeningHeight;
        this.listeningHeight = listeningHeight;
        notifySet(PROP_LISTENING_HEIGHT, old, listeningHeight);
    }

    /**
     * Converts this receiver point to a {@link Position2D}.
     *
     * @return the position
     */
    public Position2D toPosition2D() {
        // The slice-local Z becomes the second coordinate; listening height is not added.
        return new Position2D(x, z);
    }

    @Override
    public String toString() {
        return "D4ReceiverPoint{x=" + x + ", z=" + z
                + ", coverage=" + coverageType + ", height=" + listeningHeight + "}";
    }
}
