package com.evberen.d3.model.project.utils.wrappers;

import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;

/**
 * Utility class that can be used to scan a vertex in some ways.
 * Operation: A vertex object that is put into this wrapper
 * gets its parents scanned until the container group is found.
 */
public final class VertexWrapper {
    private Vertex vertex;

    /**
     * Constructor
     *
     * @param vertex A vertex object to scan
     */
    public VertexWrapper(Vertex vertex) {
        this.vertex = vertex;
    }

    /**
     * Looks for the container group that contains one (or many) vertices
     *
     * @return The parent group
     */
    public Group findContainingGroup() {
        AbstractVenueEntity entity = this.vertex.getParent();
        // The loop has no end check: if no Group is found among the ancestors, getParent()
        // eventually gives null and the next call throws NullPointerException. A vertex without a
        // parent fails in the same way.
        while (!(entity instanceof Group)) {
            entity = entity.getParent();
        }

        return (Group) entity;
    }
}
