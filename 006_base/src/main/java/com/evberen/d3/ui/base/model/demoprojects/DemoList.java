package com.evberen.d3.ui.base.model.demoprojects;

import java.util.ArrayList;
import java.util.List;

/**
 * The demo projects offered at start-up, read from the YAML demo list ({@code demos:} followed by
 * the entries).
 */
public class DemoList {

	private List<Demo> demos = new ArrayList<>();

	/**
	 * @return the demos, never null
	 */
	public List<Demo> getDemos() {
		return demos;
	}

	public void setDemos(List<Demo> demos) {
		// A null list becomes an empty list, so getDemos never returns null.
		this.demos = demos != null ? demos : new ArrayList<>();
	}
}
