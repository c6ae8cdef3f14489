package com.evberen.d3.model.project.venue.shell;

import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.events.SubtreeChangedEventArgs;

import javafx.geometry.Point3D;
import javafx.scene.transform.Transform;

/**
 * A corner point of a face or hole in the venue shell.
 */
public class Vertex extends AbstractVenueEntity {

    @PersistValue
    private double x;
    @PersistValue
    private double y;
    @PersistValue
    private double z;

    public Vertex(long id) {
        super(id);
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        // The old value is captured before the write so the event can report both values.
        double oldValue = this.x;
        this.x = x;
        fireChanged("x", oldValue, x);
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        double oldValue = this.y;
        this.y = y;
        fireChanged("y", oldValue, y);
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        double oldValue = this.z;
        this.z = z;
        fireChanged("z", oldValue, z);
    }

    /**
     * Moves the vertex to where the transform takes its current position.
     */
    @Override
    public void apply(Transform transform) {
        // All three coordinates are read before any setter runs, so each component comes from the
        // original position. Each setter fires its own events, so one apply sends three CHANGED
        // events. Listeners called between them see a partly moved vertex.
        Point3D moved = transform.transform(x, y, z);
        setX(moved.getX());
        setY(moved.getY());
        setZ(moved.getZ());
    }

    /**
     * A coordinate change is reported as a property event and as a CHANGED subtree event with
     * this vertex as source, so the owning face gets rebuilt.
     */
    private void fireChanged(String propertyName, double oldValue, double newValue) {
        // Events fire even when the new value equals the old one, because no comparison is made.
        // The property event goes out before the subtree event.
        propertyListeners.invokePropertyChangedEvent(propertyName, oldValue, newValue);
        invokeSubtreeChangeEvent(null, SubtreeChangedEventArgs.ChangeType.CHANGED);
    }

    @Override
    public String toString() {
        return getName();
    }
}
