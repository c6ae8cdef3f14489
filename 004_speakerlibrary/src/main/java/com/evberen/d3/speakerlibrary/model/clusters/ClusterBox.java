/*
 * Describes one box by display name, type, and three-value position and rotation lists. It
 * serialises them as a fixed-size binary record: two UTF strings, then six doubles, with no count
 * prefix, so read and write must agree on three values per list.
 */
package com.evberen.d3.speakerlibrary.model.clusters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlList;

public class ClusterBox {
	private String displayName;
	private String boxType;
	private List<Double> position = new ArrayList<>();
	private List<Double> rotation = new ArrayList<>();

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getBoxType() {
		return boxType;
	}

	public void setBoxType(String boxType) {
		this.boxType = boxType;
	}

	/**
	 * XmlList puts all values in the text of one element, separated by spaces, for example "0.0
	 * 1.5 -2.0".
	 */
	@XmlList
	public List<Double> getPosition() {
		return position;
	}

	public void setPosition(List<Double> position) {
		this.position = position;
	}
	
	@XmlList
	public List<Double> getRotation() {
		return rotation;
	}

	public void setRotation(List<Double> rotation) {
		this.rotation = rotation;
	}

	public void read(DataInputStream in) throws IOException {
		displayName = in.readUTF();
		boxType = in.readUTF();
		// Exactly three doubles per list are read because the record carries no length. They are
		// appended to whatever the lists already hold.
		for (int i = 0; i < 3; i++) {
			position.add(in.readDouble());
		}
		for (int i = 0; i < 3; i++) {
			rotation.add(in.readDouble());
		}
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(displayName);
		out.writeUTF(boxType);
		// Only indexes 0 to 2 are written, so extra entries are dropped. A list with fewer than
		// three values throws IndexOutOfBoundsException.
		for (int i = 0; i < 3; i++) {
			out.writeDouble(position.get(i));
		}
		for (int i = 0; i < 3; i++) {
			out.writeDouble(rotation.get(i));
		}
	}
}
