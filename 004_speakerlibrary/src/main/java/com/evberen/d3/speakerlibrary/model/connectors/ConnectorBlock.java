/*
 * Top-level list of Connector entries, serialised as an int count followed by each connector. read
 * creates one new Connector per counted entry and appends it.
 */
package com.evberen.d3.speakerlibrary.model.connectors;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class ConnectorBlock {
	private List<Connector> connector = new ArrayList<>();

	@XmlElementWrapper(name = "connectors")
	@XmlElement(name = "connector")
	public List<Connector> getConnector() {
		return connector;
	}

	/**
	 * The setter takes an ArrayList, while the getter returns a List.
	 */
	public void setConnector(ArrayList<Connector> connector) {
		this.connector = connector;
	}

	public void read(DataInputStream in) throws IOException {
		// A zero or negative count skips the loop and leaves the list unchanged.
		int connLength = in.readInt();
		for (int i = 0; i < connLength; i++) {
			Connector con = new Connector();
			con.read(in);
			connector.add(con);
		}
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(connector.size());
		for (Connector con : connector) {
			con.write(out);
		}
	}
}
