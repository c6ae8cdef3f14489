/*
 * Holds a filter group's internal and display names, overridable string, filter definition and
 * file name. It encodes them to a binary stream as four UTF strings, with the definition's own
 * encoding placed between the third and fourth.
 */
package com.evberen.d3.speakerlibrary.model.filters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FilterGroup {

	private String internalName;
	private String displayName;
	private String overridable;
	private FilterDefinition filterDefinition;
	private String file;

	public FilterGroup() {
		// read fills this definition in place, so it must exist before reading. Replacing it with
		// null through the setter makes read and write throw NullPointerException.
		this.filterDefinition = new FilterDefinition();
	}

	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getOverridable() {
		return overridable;
	}

	public void setOverridable(String overridable) {
		this.overridable = overridable;
	}

	public FilterDefinition getFilterDefinition() {
		return filterDefinition;
	}

	public void setFilterDefinition(FilterDefinition filterDefinition) {
		this.filterDefinition = filterDefinition;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void read(DataInputStream in) throws IOException {
		internalName = in.readUTF();
		displayName = in.readUTF();
		overridable = in.readUTF();
		filterDefinition.read(in);
		file = in.readUTF();
	}

	public void write(DataOutputStream out) throws IOException {
		// Each string must be non-null because writeUTF throws NullPointerException on null.
		out.writeUTF(internalName);
		out.writeUTF(displayName);
		out.writeUTF(overridable);
		filterDefinition.write(out);
		out.writeUTF(file);
	}
	
}
