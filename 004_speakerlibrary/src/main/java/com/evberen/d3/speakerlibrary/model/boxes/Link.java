package com.evberen.d3.speakerlibrary.model.boxes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Connects an input to a source through a filter group. A missing filter is stored as the text
 * "null", which readers turn back into null.
 */
public class Link {

	private String source;
	private String filter;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public void read(DataInputStream in) throws IOException {
		source = in.readUTF();
		filter = in.readUTF();
		// The text "null" always reads back as null, even for a filter actually named "null".
		if ("null".equals(filter)) {
			filter = null;
		}
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(source);
		// String.valueOf turns a null filter into the text "null".
		out.writeUTF(String.valueOf(filter));
	}
}
