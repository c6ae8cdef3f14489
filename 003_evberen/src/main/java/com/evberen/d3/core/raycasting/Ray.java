package com.evberen.d3.core.raycasting;

import javafx.geometry.Point3D;

/**
 * A ray (origin and direction) with the nearest intersection found for it so far, if any.
 */
public class Ray {

    private final Point3D origin;
    private final Point3D direction;
    /**
     * Null until an intersection is set; hasIntersection tests exactly this.
     */
    private Intersection intersection;

    public Ray(Point3D origin, Point3D direction) {
        this.origin = origin;
        this.direction = direction;
    }

    public Point3D getOrigin() {
        return origin;
    }

    public Point3D getDirection() {
        return direction;
    }

    public boolean hasIntersection() {
        return intersection != null;
    }

    public Intersection getIntersection() {
        return intersection;
    }

    /**
     * Replaces the held intersection without comparing distances, so keeping the nearest is up to
     * the caller.
     */
    public void setIntersection(Intersection intersection) {
        this.intersection = intersection;
    }
}
