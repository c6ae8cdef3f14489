/*
 * A composite whose children may be any AbstractVenueEntity. VenueShell stores one as its root.
 */
package com.evberen.d3.model.project.venue.shell;

import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.Composite;

public class Group extends Composite<AbstractVenueEntity> {

    public Group(long id) {
        super(id);
    }

}
