/*
 * Reads and writes a list of filter groups in a binary format made of an int count followed by
 * each group's own encoding, and exposes the list to JAXB as filterGroup elements inside a
 * filterGroups wrapper.
 */
package com.evberen.d3.speakerlibrary.model.filters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class FilterBlock {

	private List<FilterGroup> filterGroups = new ArrayList<>();

	@XmlElementWrapper(name = "filterGroups")
	@XmlElement(name = "filterGroup")
	public List<FilterGroup> getFilterGroups() {
		return filterGroups;
	}

	public void setFilterGroups(List<FilterGroup> filterGroups) {
		this.filterGroups = filterGroups;
	}

	/**
	 * Groups are appended to the existing list rather than replacing it, so read into a fresh
	 * block to avoid keeping earlier entries.
	 */
	public void read(DataInputStream in) throws IOException {
		int fgLength = in.readInt();
		for (int i = 0; i < fgLength; i++) {
			FilterGroup fg = new FilterGroup();
			fg.read(in);
			filterGroups.add(fg);
		}
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(filterGroups.size());
		for (FilterGroup fg : filterGroups) {
			fg.write(out);
		}
	}

}
