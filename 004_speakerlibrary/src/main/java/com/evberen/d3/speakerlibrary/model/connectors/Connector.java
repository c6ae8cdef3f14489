/*
 * Joins an upper and a lower name with plain Angle entries under an angles wrapper. The binary
 * form is both names, an int count and each Angle, and read consumes them in that order.
 */
package com.evberen.d3.speakerlibrary.model.connectors;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class Connector {
	private String upper;
	private String lower;
	
	private List<Angle> angle = new ArrayList<>();

	public String getUpper() {
		return upper;
	}

	public void setUpper(String upper) {
		this.upper = upper;
	}

	public String getLower() {
		return lower;
	}

	public void setLower(String lower) {
		this.lower = lower;
	}

	@XmlElementWrapper(name = "angles")
	@XmlElement(name = "angle")
	public List<Angle> getAngle() {
		return angle;
	}

	public void setAngle(List<Angle> angle) {
		this.angle = angle;
	}

	public void read(DataInputStream in) throws IOException {
		upper = in.readUTF();
		lower = in.readUTF();
		int angleLength = in.readInt();
		for (int i = 0; i < angleLength; i++) {
			Angle ang = new Angle();
			ang.read(in);
			angle.add(ang);
		}
	}

	/**
	 * Every angle is written without filtering, so the count always equals the list size. upper
	 * and lower must be non-null for writeUTF.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(upper);
		out.writeUTF(lower);
		out.writeInt(angle.size());
		for (Angle ang : angle) {
			ang.write(out);
		}
	}
}
