/*
 * Describes a section plane in world coordinates as an origin point, a forward vector and an up
 * vector, each stored as three separate doubles. Each component has its own setter, which notifies
 * with its property key, the old value and the new value. The right vector is not stored. It is
 * computed on every call as the cross product up × forward, so it follows any setter change at
 * once. The default constructor leaves all nine values at 0.0, so the right vector is zero until
 * forward and up are set. The copy constructor copies all nine fields without notifying.
 */
package com.evberen.d3.model.project.venue.slice.d4;

import com.evberen.common.model.base.notification.Notifier;

/**
 * Plano de sección para la vista 4D, definido por origen, vector frontal y
 * vector superior en coordenadas mundo.
 */
public class SectionPlane extends Notifier {

    /**
     * There is one key per component, so replacing a whole vector through the setters produces
     * three separate notifications, one per axis.
     */
    public static final String PROP_ORIGIN_X   = "originX";
    public static final String PROP_ORIGIN_Y   = "originY";
    public static final String PROP_ORIGIN_Z   = "originZ";
    public static final String PROP_FORWARD_X  = "forwardX";
    public static final String PROP_FORWARD_Y  = "forwardY";
    public static final String PROP_FORWARD_Z  = "forwardZ";
    public static final String PROP_UP_X       = "upX";
    public static final String PROP_UP_Y       = "upY";
    public static final String PROP_UP_Z       = "upZ";

    // Punto de origen del plano en coordenadas mundo
    private double originX, originY, originZ;

    // Vector hacia adelante
    private double forwardX, forwardY, forwardZ;

    // Vector hacia arriba
    private double upX, upY, upZ;

    /**
     * All nine doubles keep Java's default of 0.0 here, so origin, forward and up are zero
     * vectors.
     */
    public SectionPlane() {
        // Sin establecer el plano todavía
    }

    public SectionPlane(SectionPlane other) {
        // The fields are copied directly rather than through the setters, so building a copy fires
        // no notifications.
        this.originX  = other.originX;   this.originY  = other.originY;  this.originZ  = other.originZ;
        this.forwardX = other.forwardX;  this.forwardY = other.forwardY; this.forwardZ = other.forwardZ;
        this.upX      = other.upX;       this.upY      = other.upY;      this.upZ      = other.upZ;
    }

    // ── Getters / setters ─────────────────────────────────────────────────────

    public double getOriginX() { return originX; }
    /**
     * Each setter captures the old component before assigning and then notifies with both values.
     * The other components are not touched, so forward and up are not kept normalized or
     * perpendicular.
     */
    public void setOriginX(double v) { double old = originX; originX = v; notifySet(PROP_ORIGIN_X, old, v); }

    public double getOriginY() { return originY; }
    public void setOriginY(double v) { double old = originY; originY = v; notifySet(PROP_ORIGIN_Y, old, v); }

    public double getOriginZ() { return originZ; }
    public void setOriginZ(double v) { double old = originZ; originZ = v; notifySet(PROP_ORIGIN_Z, old, v); }

    public double getForwardX() { return forwardX; }
    public void setForwardX(double v) { double old = forwardX; forwardX = v; notifySet(PROP_FORWARD_X, old, v); }

    public double getForwardY() { return forwardY; }
    public void setForwardY(double v) { double old = forwardY; forwardY = v; notifySet(PROP_FORWARD_Y, old, v); }

    public double getForwardZ() { return forwardZ; }
    public void setForwardZ(double v) { double old = forwardZ; forwardZ = v; notifySet(PROP_FORWARD_Z, old, v); }

    public double getUpX() { return upX; }
    public void setUpX(double v) { double old = upX; upX = v; notifySet(PROP_UP_X, old, v); }

    public double getUpY() { return upY; }
    public void setUpY(double v) { double old = upY; upY = v; notifySet(PROP_UP_Y, old, v); }

    public double getUpZ() { return upZ; }
    public void setUpZ(double v) { double old = upZ; upZ = v; notifySet(PROP_UP_Z, old, v); }

    // ── Cálculo del vector hacia la derecha (up × forward) ───────────────────

    public double getRightX() { return upY * forwardZ - upZ * forwardY; }
    /**
     * These three getters form the cross product up × forward. For example, up (0,1,0) and forward
     * (0,0,1) give X = 1·1 − 0·0 = 1, Y = 0·0 − 0·1 = 0 and Z = 0·0 − 1·0 = 0, so right = (1,0,0).
     * The result is not normalized: its length is |up|·|forward|·sin(angle), so it is a unit
     * vector only when both inputs are unit length and perpendicular.
     */
    public double getRightY() { return upZ * forwardX - upX * forwardZ; }
    public double getRightZ() { return upX * forwardY - upY * forwardX; }

    @Override
    public String toString() {
        return "SectionPlane{origin=(" + originX + "," + originY + "," + originZ +
               "), forward=(" + forwardX + "," + forwardY + "," + forwardZ +
               "), up=(" + upX + "," + upY + "," + upZ + ")}";
    }
}
