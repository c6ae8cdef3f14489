package com.evberen.d3.speakerlibrary.model.filters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * The filters a filter group is made of, stored as a count followed by each filter.
 */
public class FilterDefinition {

	private List<FilterData> filters = new ArrayList<>();

	/**
	 * No wrapper element: each filter is a direct <filter> child.
	 */
	@XmlElement(name = "filter")
	public List<FilterData> getFilters() {
		return filters;
	}

	public void setFilters(List<FilterData> filters) {
		this.filters = filters;
	}

	/**
	 * Replaces any current filters.
	 */
	public void read(DataInputStream in) throws IOException {
		int filterCount = in.readInt();
		// A fresh list, so a second read does not add to the filters of a first one.
		filters = new ArrayList<>();
		for (int i = 0; i < filterCount; i++) {
			FilterData filter = new FilterData();
			filter.read(in);
			filters.add(filter);
		}
	}

	public void write(DataOutputStream out) throws IOException {
		// The count is written before the filters and must match them.
		out.writeInt(filters.size());
		for (FilterData filter : filters) {
			filter.write(out);
		}
	}
}
