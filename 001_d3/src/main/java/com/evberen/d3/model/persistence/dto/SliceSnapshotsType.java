/*
 * Wraps the repeated snapshot elements in one list for XML binding.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceSnapshotsType", propOrder = { "snapshot" })
public class SliceSnapshotsType {

	protected List<SliceSnapshotType> snapshot;

	// Creates the list on first call and returns the live list, never null; with no setter, adding
	// to this list is the only way to fill it.
	public List<SliceSnapshotType> getSnapshot() {
		if (snapshot == null) {
			snapshot = new ArrayList<SliceSnapshotType>();
		}
		return this.snapshot;
	}

}
