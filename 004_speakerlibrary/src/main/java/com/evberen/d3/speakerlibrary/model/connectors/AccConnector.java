/*
 * Links an upper and a lower name with a list of PivotAngle entries. These map to XML under
 * pivotAngles and go to a binary stream as two UTF strings, a count and the angles. write keeps
 * only angles that pass isValid, so reading the stream back yields fewer angles than were in
 * memory whenever some were unset.
 */
package com.evberen.d3.speakerlibrary.model.connectors;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class AccConnector {
	private String upper;
	private String lower;

	private List<PivotAngle> angle = new ArrayList<>();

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

	@XmlElementWrapper(name = "pivotAngles")
	@XmlElement(name = "pivotAngle")
	public List<PivotAngle> getAngle() {
		return angle;
	}

	public void setAngle(List<PivotAngle> angle) {
		this.angle = angle;
	}

	public void read(DataInputStream in) throws IOException {
		upper = in.readUTF();
		lower = in.readUTF();
		int angleLength = in.readInt();
		for (int i = 0; i < angleLength; i++) {
			PivotAngle ang = new PivotAngle();
			ang.read(in);
			angle.add(ang);
		}
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(upper);
		out.writeUTF(lower);

		// The list is filtered before the count is written so that the count matches the records
		// that follow. For example, three angles of which one holds -9999 produce a count of 2 and
		// two records.
		List<PivotAngle> pivots = new ArrayList<>();
		for (PivotAngle pivotAngle : angle) {
			if(pivotAngle.isValid()) {
				pivots.add(pivotAngle);
			}
		}

		out.writeInt(pivots.size());
		for (PivotAngle ang : pivots) {
			ang.write(out);
		}
	}
}
