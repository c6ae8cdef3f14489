/*
 * Stores a vertex's x and z position in the section plane and a 1-based sequence number, each with
 * a setter that notifies using the old and new values. The number does not come from list
 * position. UserSection.renumberVertices assigns it, so after inserts or removals it can lag
 * behind the vertex's actual index until that method is called. The copy constructor copies all
 * three fields without notifying.
 */
package com.evberen.d3.model.project.venue.slice.d4;

import com.evberen.common.model.base.notification.Notifier;

/**
 * Vértice de una sección de usuario.
 *
 * x, z: coordenadas en el plano de la sección
 * number: número secuencial 1..N, renumerado mediante UserSection.renumberVertices()
 */
public class UserSectionVertex extends Notifier {

    public static final String PROP_X      = "x";
    public static final String PROP_Z      = "z";
    public static final String PROP_NUMBER = "number";

    private double x;
    private double z;
    private int    number;

    public UserSectionVertex() {}

    public UserSectionVertex(double x, double z, int number) {
        this.x = x;
        this.z = z;
        this.number = number;
    }

    public UserSectionVertex(UserSectionVertex other) {
        this.x = other.x;
        this.z = other.z;
        this.number = other.number;
    }

    public double getX()      { return x; }
    public void setX(double v) { double old = x; x = v; notifySet(PROP_X, old, v); }

    public double getZ()      { return z; }
    public void setZ(double v) { double old = z; z = v; notifySet(PROP_Z, old, v); }

    public int getNumber()      { return number; }
    /**
     * A notification is sent on every call, so renumbering N vertices sends N number
     * notifications.
     */
    public void setNumber(int v) { int old = number; number = v; notifySet(PROP_NUMBER, old, v); }

    /**
     * x and z map to Position2D's two coordinates in that order, and the number is dropped.
     */
    public Position2D toPosition2D() { return new Position2D(x, z); }

    @Override
    public String toString() {
        return "UserSectionVertex{#" + number + " x=" + x + ", z=" + z + "}";
    }
}
