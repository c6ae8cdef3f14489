package com.evberen.d3.core.services.rigging;

import com.evberen.d3.model.project.venue.VenueShell;
import com.evberen.d3.model.project.venue.shell.Face;

import java.util.ArrayList;
import java.util.List;

/**
 * Central reader for faces in a venue-shell object tree.
 *
 * <p>Faces may sit directly under the shell root or be nested under
 * other objects; this reader visits the whole tree so both are found.
 */
public final class VenueShellFaces {

	private VenueShellFaces() {
	}

	/** Collect all venue-shell faces, including nested ones. */
	public static List<Face> collect(VenueShell venueShell) {
		List<Face> faces = new ArrayList<>();
		// A null shell or root yields an empty list, which callers treat as no faces rather than
		// an error.
		if (venueShell == null || venueShell.getRoot() == null) {
			return faces;
		}
		// Visits the whole tree, not just direct children, so faces nested under other objects are
		// included; the list follows visit order.
		venueShell.getRoot().visitChildren(entity -> {
			if (entity instanceof Face face) {
				faces.add(face);
			}
		});
		return faces;
	}
}
