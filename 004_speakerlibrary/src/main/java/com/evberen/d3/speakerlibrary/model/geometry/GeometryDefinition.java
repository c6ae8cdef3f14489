/*
 * Describes one geometry entry by two strings and two three-component double lists. XML writes the
 * lists as space-separated values, and the binary form is a fixed-size record.
 */
package com.evberen.d3.speakerlibrary.model.geometry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlList;

public class GeometryDefinition {

	private String internalName;
	private String file;
	private List<Double> referencePoint;
	private List<Double> centerOfMass;

	public GeometryDefinition() {

    }
	
    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String value) {
        this.internalName = value;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String value) {
        this.file = value;
    }

    @XmlList
    public List<Double> getReferencePoint() {
        return referencePoint;
    }

    public void setReferencePoint(List<Double> value) {
        this.referencePoint = value;
    }

    @XmlList
    public List<Double> getCenterOfMass() {
        return centerOfMass;
    }

    public void setCenterOfMass(List<Double> value) {
        this.centerOfMass = value;
    }

	/**
	 * The layout is two modified-UTF-8 strings, then six doubles: three for the reference point
	 * and three for the center of mass. Both lists are rebuilt on each read, so earlier values are
	 * replaced rather than extended.
	 */
	public void read(DataInputStream in) throws IOException {
		this.internalName = in.readUTF();
		this.file = in.readUTF();
		
		referencePoint = new ArrayList<Double>();
		for (int i=0; i<3; i++) {
			referencePoint.add(in.readDouble());
		}

		centerOfMass = new ArrayList<Double>();
		for (int i=0; i<3; i++) {
			centerOfMass.add(in.readDouble());
		}
	}

	/**
	 * Only indices 0 to 2 of each list are written. A shorter list throws
	 * IndexOutOfBoundsException, and entries past the third are not stored.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(internalName);
		out.writeUTF(file);

		for (int i=0; i<3; i++) {
			out.writeDouble(referencePoint.get(i));
		}
		
		for (int i=0; i<3; i++) {
			out.writeDouble(centerOfMass.get(i));
		}
	}
}
