package com.evberen.d3.speakerlibrary.model.frames;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlList;

/**
 * A named pick point of a frame; its position is three doubles, stored without a count like the
 * frame's own pivots.
 */
public class PinPoint {

	private String name;
	private List<Double> position = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlList
	public List<Double> getPosition() {
		return position;
	}

	public void setPosition(List<Double> position) {
		this.position = position;
	}

	public void read(DataInputStream in) throws IOException {
		name = in.readUTF();
		// The three is fixed on both sides with no count in the file, so changing it here alone
		// shifts every later field.
		position = new ArrayList<>(3);
		for (int i = 0; i < 3; i++) {
			position.add(in.readDouble());
		}
	}

	/**
	 * The position needs at least three entries; any beyond three are dropped.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		for (int i = 0; i < 3; i++) {
			// A null entry throws NullPointerException on unboxing.
			out.writeDouble(position.get(i));
		}
	}
}
