/*
 * Top-level container of AccConnector entries, written as an int count followed by each connector.
 * read expects the same layout and appends one new AccConnector per counted entry.
 */
package com.evberen.d3.speakerlibrary.model.connectors;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class AccConnBlock {
	private List<AccConnector> connector = new ArrayList<>();

	@XmlElementWrapper(name = "connectors")
	@XmlElement(name = "connector")
	public List<AccConnector> getConnector() {
		return connector;
	}

	/**
	 * The setter accepts only an ArrayList, while the getter exposes a List.
	 */
	public void setConnector(ArrayList<AccConnector> connector) {
		this.connector = connector;
	}

	public void read(DataInputStream in) throws IOException {
		int connLength = in.readInt();
		for (int i = 0; i < connLength; i++) {
			AccConnector con = new AccConnector();
			con.read(in);
			connector.add(con);
		}
	}

	public void write(DataOutputStream out) throws IOException {
		// The count is the full list size. Dropping invalid pivot angles happens inside each
		// AccConnector.write, not here.
		out.writeInt(connector.size());
		for (AccConnector con : connector) {
			con.write(out);
		}
	}
}
