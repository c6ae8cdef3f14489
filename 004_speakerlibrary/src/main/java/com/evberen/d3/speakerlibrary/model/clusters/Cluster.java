/*
 * Holds one named cluster of boxes and moves it between JAXB-mapped properties and a binary
 * stream. write emits the display name, the internal name, a box count and then each box, and read
 * consumes that same sequence in the same order.
 */
package com.evberen.d3.speakerlibrary.model.clusters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class Cluster {
	private String displayName;
	private String internalName;

	private List<ClusterBox> clusterBox = new ArrayList<>();

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	/**
	 * JAXB nests the list in a clusterBoxes element, with one clusterBox element per entry.
	 */
	@XmlElementWrapper(name = "clusterBoxes")
	@XmlElement(name="clusterBox")
	public List<ClusterBox> getClusterBox() {
		return clusterBox;
	}

	public void setClusterBox(List<ClusterBox> clusterBox) {
		this.clusterBox = clusterBox;
	}

	/**
	 * Boxes read here are appended after any boxes the list already holds, so only a fresh
	 * instance ends up with exactly the count that was read.
	 */
	public void read(DataInputStream in) throws IOException {
		displayName = in.readUTF();
		internalName = in.readUTF();
		int cbLength = in.readInt();
		for (int i = 0; i < cbLength; i++) {
			ClusterBox cb = new ClusterBox();
			cb.read(in);
			clusterBox.add(cb);
		}
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(displayName);
		out.writeUTF(internalName);
		// The count goes before the boxes so read knows how many follow. Both names must be
		// non-null, because writeUTF throws on null.
		out.writeInt(clusterBox.size());
		for (ClusterBox cb : clusterBox) {
			cb.write(out);
		}
	}
}
