package com.evberen.d3.ui.base.model.demoprojects;

/**
 * A demo project of the demo list: the name shown in the menus, its tooltip and the project file
 * (relative to the demo library in the list file, made absolute when the list is loaded).
 */
public class Demo {

	private String name;
	private String tooltip;
	private String filename;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	@Override
	public String toString() {
		// Controls that show items by toString display the demo name; this returns null until a
		// name is set.
		return name;
	}
}
