/*
 * Reports whether a coverage has at least one face assigned to any of its zones.
 */
package com.evberen.d3.model.project.utils.wrappers;

import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.venue.shell.base.Composite;

import java.util.List;

public class CoverageWrapper {

	private Coverage coverage;
	
	public CoverageWrapper(Coverage coverage) {
		super();
		this.coverage = coverage;
	}

	public boolean hasCoverage() {
		// Stops at the first zone that has faces and returns false only after every zone turns out
		// to be empty.
		for (Coverage.Zone zone : Coverage.Zone.values()) {
			List<Composite<?>> facesInZone = coverage.getFacesInZone(zone);
			if (!facesInZone.isEmpty()) {
				return true;
			}
		}
		return false;
	}
}
