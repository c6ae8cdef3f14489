/*
 * Models a frame by its names, type, geometry file, weight, three-component pivot and
 * centre-of-mass vectors, pin points and deployment references. read and write share one field
 * order: four UTF strings, nine doubles for the three vectors, the weight, then a count-prefixed
 * list of pin points and another of deployment references. The JAXB annotations on the getters
 * expose the vectors as whitespace-separated lists and the two object lists inside wrapper
 * elements.
 */
package com.evberen.d3.speakerlibrary.model.frames;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlList;

public class Frame {

	private String displayName;
	private String internalName;
	private String type;
	private String geometryFile;
	private double weight;

	/**
	 * Each vector is read and written as exactly three doubles, however many entries the list
	 * holds.
	 */
	private List<Double> thisPivot = new ArrayList<>();
	private List<Double> nextPivot = new ArrayList<>();
	private List<Double> centerOfMass = new ArrayList<>();

	private List<PinPoint> pinPoint = new ArrayList<>();
	private List<DeploymentRef> deployments = new ArrayList<>();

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGeometryFile() {
		return geometryFile;
	}

	public void setGeometryFile(String geometryFile) {
		this.geometryFile = geometryFile;
	}

	@XmlList
	public List<Double> getThisPivot() {
		return thisPivot;
	}

	public void setThisPivot(List<Double> thisPivot) {
		this.thisPivot = thisPivot;
	}

	@XmlList
	public List<Double> getNextPivot() {
		return nextPivot;
	}

	public void setNextPivot(List<Double> nextPivot) {
		this.nextPivot = nextPivot;
	}

	@XmlList
	public List<Double> getCenterOfMass() {
		return centerOfMass;
	}

	public void setCenterOfMass(List<Double> centerOfMass) {
		this.centerOfMass = centerOfMass;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	@XmlElementWrapper(name = "pinPoints")
	@XmlElement(name = "pinPoint")
	public List<PinPoint> getPinPoint() {
		return pinPoint;
	}

	public void setPinPoint(List<PinPoint> pinPoint) {
		this.pinPoint = pinPoint;
	}

	@XmlElementWrapper(name = "deployments")
	@XmlElement(name = "deployment")
	public List<DeploymentRef> getDeployments() {
		return deployments;
	}

	public void setDeployments(List<DeploymentRef> deployments) {
		this.deployments = deployments;
	}

	/**
	 * Lists are appended to, not cleared, so reading into a used Frame keeps earlier entries ahead
	 * of the new ones and leaves pivot lists with more than three values.
	 */
	public void read(DataInputStream in) throws IOException {
		displayName = in.readUTF();
		internalName = in.readUTF();
		type = in.readUTF();
		geometryFile = in.readUTF();

		for (int i = 0; i < 3; i++) {
			thisPivot.add(in.readDouble());
		}

		for (int i = 0; i < 3; i++) {
			nextPivot.add(in.readDouble());
		}

		for (int i = 0; i < 3; i++) {
			centerOfMass.add(in.readDouble());
		}

		weight = in.readDouble();

		// The count comes straight from the stream and each PinPoint decodes its own bytes, so the
		// count must match the entries that follow it.
		int ppLength = in.readInt();
		for (int i = 0; i < ppLength; i++) {
			PinPoint pp = new PinPoint();
			pp.read(in);
			pinPoint.add(pp);
		}

		int deLength = in.readInt();
		for (int i = 0; i < deLength; i++) {
			DeploymentRef deployment = new DeploymentRef();
			deployment.read(in);
			deployments.add(deployment);
		}
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(displayName);
		out.writeUTF(internalName);
		out.writeUTF(type);
		out.writeUTF(geometryFile);

		// Only the first three entries are written. A list with fewer than three makes get throw
		// IndexOutOfBoundsException, and any extra entries are dropped.
		for (int i = 0; i < 3; i++) {
			out.writeDouble(thisPivot.get(i));
		}

		for (int i = 0; i < 3; i++) {
			out.writeDouble(nextPivot.get(i));
		}

		for (int i = 0; i < 3; i++) {
			out.writeDouble(centerOfMass.get(i));
		}

		out.writeDouble(weight);

		// Counts are written before the items so read can bound its loops. For example, the count
		// 2 is followed by two pin point encodings.
		out.writeInt(pinPoint.size());
		for (PinPoint pp : pinPoint) {
			pp.write(out);
		}

		out.writeInt(deployments.size());
		for (DeploymentRef deployment : deployments) {
			deployment.write(out);
		}

	}

}
