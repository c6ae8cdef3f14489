/*
 * A planar polygon made of Vertex children, with a stored area, a creation origin and optional
 * holes. The area and origin setters fire property-changed events through the inherited
 * propertyListeners helper. apply first transforms the face's own content, then each hole, so the
 * holes move together with the outline.
 */
package com.evberen.d3.model.project.venue.shell;

import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.project.venue.shell.base.FaceCreationOrigin;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.transform.Transform;

/**
 * Represents the planar polygon where the points composite the edges.
 * <br><br>
 * Care must be taken not to confuse with {@link QuadFace}
 */
public class Face extends Composite<Vertex> {

    // Fields
    private double area;
    
    @PersistValue
    private FaceCreationOrigin creationOrigin;

    /**
     * Stays null until the first addHole call, so faces without holes never allocate a list.
     */
    @PersistValue
    private List<Hole> holes; // Subspaces

    /**
     * Constructor.
     */
    public Face(long id) {
        super(id);
    }

    /**
     * Area.
     */
    public double getArea() {
        return area;
    }

    /**
     * The area is stored exactly as given. Nothing here derives it from the vertices.
     */
    public void setArea(double area) {
        double oldValue = this.area;
        this.area = area;

        // Events
        propertyListeners.invokePropertyChangedEvent("area", oldValue, area);
    }

    /**
     * Creation origin.
     */
    public FaceCreationOrigin getCreationOrigin() {
        return creationOrigin;
    }

    public void setCreationOrigin(FaceCreationOrigin creationOrigin) {
        FaceCreationOrigin oldValue = this.creationOrigin;
        this.creationOrigin = creationOrigin;

        // Events
        propertyListeners.invokePropertyChangedEvent("creationOrigin", oldValue, creationOrigin);
    }

    /**
     * Holes.
     */
    public void addHole(Hole hole) {
        // Created lazily with capacity 1 on the first hole.
        if (holes == null)
            holes = new ArrayList<>(1);

        holes.add(hole);
    }

    /**
     * Returns null, not an empty list, when no hole has been added. Check hasHoles first.
     */
    public List<Hole> getHoles() {
        return holes;
    }

    /**
     * True once any hole has been added. Nothing here removes holes, so it never turns false
     * again.
     */
    public boolean hasHoles() {
        return holes != null;
    }

    @Override
    public void apply(Transform transform) {
        super.apply(transform);

        // Each hole gets the same transform as the outline, keeping the holes in place inside it.
        if (holes != null)
            holes.forEach(hole -> hole.apply(transform));
    }

    @Override
    public String toString() {
        return "Face (id: " + getId() + ")";
    }
}
