/*
 * A composite of vertices that a Face stores as a hole and transforms along with itself.
 */
package com.evberen.d3.model.project.venue.shell;

import com.evberen.d3.model.project.venue.shell.base.Composite;

public class Hole extends Composite<Vertex> {

    public Hole(long id) {
        super(id);
    }
    
}
