/*
 * Holds an ordered list of geometry definitions, bound to XML as a wrapped element and copied to
 * or from a binary stream as a 32-bit count followed by each definition's own record.
 */
package com.evberen.d3.speakerlibrary.model.geometry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class GeometryBlock {

	private List<GeometryDefinition> geometryDefinition;

	public GeometryBlock() {
		this.geometryDefinition = new ArrayList<GeometryDefinition>();
	}

	@XmlElementWrapper(name = "geometryDefinitions")
	@XmlElement(name = "geometryDefinition")
	public List<GeometryDefinition> getGeometryDefinition() {
		return geometryDefinition;
	}

	public void setGeometryDefinition(List<GeometryDefinition> geometryDefinition) {
		this.geometryDefinition = geometryDefinition;
	}

	/**
	 * Entries are appended, so reading into a block that already holds definitions keeps them
	 * ahead of the new ones. A count of zero or below reads nothing.
	 */
	public void read(DataInputStream in) throws IOException {
		int sd_length = in.readInt();
		for (int i=0; i < sd_length; i++) {
			final GeometryDefinition sd = new GeometryDefinition();
			sd.read(in);
			geometryDefinition.add(sd);
		}
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(geometryDefinition.size());
		for (GeometryDefinition sd : geometryDefinition) {
			sd.write(out);
		}
	}
}
