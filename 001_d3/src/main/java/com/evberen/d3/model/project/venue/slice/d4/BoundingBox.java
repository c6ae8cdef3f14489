package com.evberen.d3.model.project.venue.slice.d4;

import com.evberen.common.model.base.notification.Notifier;

/**
 * Axis-aligned bounding box defining the extent of the projectable geometry.
 *
 * <p>Coordinate system: X = horizontal, Z = up (height).
 */
public class BoundingBox extends Notifier {

    public static final String PROP_MIN_X = "minX";
    public static final String PROP_MAX_X = "maxX";
    public static final String PROP_MIN_Z = "minZ";
    public static final String PROP_MAX_Z = "maxZ";

    /** Default rear margin, in metres. */
    public static final double DEFAULT_MARGIN_REAR = 5.0;

    /** Default top margin, in metres. */
    public static final double DEFAULT_MARGIN_TOP = 5.0;

    /** Default lowest margin, in metres. */
    public static final double DEFAULT_MARGIN_LOWEST = 0.0;

    /** Default furthest margin, in metres. */
    public static final double DEFAULT_MARGIN_FURTHEST = 50.0;

    /**
     * The no-arg constructor leaves all four bounds at 0.0; the default margins are not applied
     * here.
     */
    private double minX;
    private double maxX;
    private double minZ;
    private double maxZ;

    /** Creates a default bounding box. */
    public BoundingBox() {
    }

    /**
     * Creates a bounding box with specific values.
     *
     * @param minX minimum X boundary
     * @param maxX maximum X boundary
     * @param minZ minimum Z boundary
     * @param maxZ maximum Z boundary
     */
    public BoundingBox(double minX, double maxX, double minZ, double maxZ) {
        // No check that min is not above max, so width or height can come out negative.
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
    }

    /**
     * Copy constructor.
     *
     * @param original the bounding box to copy
     */
    public BoundingBox(BoundingBox original) {
        this.minX = original.minX;
        this.maxX = original.maxX;
        this.minZ = original.minZ;
        this.maxZ = original.maxZ;
    }

    public double getMinX() {
        return minX;
    }

    public void setMinX(double minX) {
        double old = this.minX;
        this.minX = minX;
        // Notifies even when the new value equals the old one; the Notifier decides whether that
        // matters.
        notifySet(PROP_MIN_X, old, minX);
    }

    public double getMaxX() {
        return maxX;
    }

    public void setMaxX(double maxX) {
        double old = this.maxX;
        this.maxX = maxX;
        notifySet(PROP_MAX_X, old, maxX);
    }

    public double getMinZ() {
        return minZ;
    }

    public void setMinZ(double minZ) {
        double old = this.minZ;
        this.minZ = minZ;
        notifySet(PROP_MIN_Z, old, minZ);
    }

    public double getMaxZ() {
        return maxZ;
    }

    public void setMaxZ(double maxZ) {
        double old = this.maxZ;
        this.maxZ = maxZ;
        notifySet(PROP_MAX_Z, old, maxZ);
    }

    /** Returns the width of the bounding box (maxX - minX). */
    public double getWidth() {
        // For example minX -5 and maxX 50 give a width of 55 metres.
        return maxX - minX;
    }

    /** Returns the height of the bounding box (maxZ - minZ). */
    public double getHeight() {
        return maxZ - minZ;
    }

    @Override
    public String toString() {
        return "BoundingBox{minX=" + minX + ", maxX=" + maxX
                + ", minZ=" + minZ + ", maxZ=" + maxZ + "}";
    }
}
