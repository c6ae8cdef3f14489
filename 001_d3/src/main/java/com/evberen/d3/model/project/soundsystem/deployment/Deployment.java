/*
 * Library entry describing how a setup is deployed: library id, name, orientation and support
 * type, all read-only after construction. Identity is the library id alone, so two deployments
 * with the same id but different names or supports are equal and share a hash code.
 */
package com.evberen.d3.model.project.soundsystem.deployment;

import com.google.common.base.Objects;
import com.evberen.d3.model.project.soundsystem.base.LibraryEntity;

public class Deployment implements LibraryEntity {
	
	private String libraryId;
	private String name;
	private Orientation orientation;
	private Support type;
	
	public Deployment(String libraryId, String name, Orientation orientation, Support type) {
		this.libraryId = libraryId;
		this.name = name;
		this.orientation = orientation;
		this.type = type;
	}

	@Override
	public String getLibraryId() {
		return libraryId;
	}
	
	public String getName() {
		return name;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public Support getType() {
		return type;
	}

	@Override
	public String toString() {
		return "Deployment [libraryId=" + libraryId + ", name=" + name + ", orientation=" + orientation + ", type="
				+ type + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
            return true;
        }
        if (!(obj instanceof Deployment)) {
            return false;
        }
        Deployment that = (Deployment) obj;
        // Guava's equal treats two null ids as equal, so deployments without ids match each other.
        return com.google.common.base.Objects.equal(this.libraryId, that.libraryId);
	}

	// Must agree with equals, which compares libraryId only
	@Override
	public int hashCode() {
		return Objects.hashCode(libraryId);
	}

}
