/*
 * Describes one deployment option by internal and display names, orientation, support and a
 * default aim. It maps to XML through its getters and setters and to a binary record through read
 * and write. write emits the two names with writeUTF, orientation and support through the
 * StreamUtils nullable-string helpers, and then the aim as a double. read consumes them in that
 * exact order.
 */
package com.evberen.d3.speakerlibrary.model.deployment;

import com.evberen.d3.speakerlibrary.utils.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.xml.bind.annotation.XmlElement;

public class Deployment {
	
	/**
	 * internalName and displayName are written with writeUTF, which throws on null. orientation
	 * and support go through the StreamUtils helpers instead.
	 */
	private String internalName;
	private String displayName;
	private String orientation;
	private String support;
	/**
	 * A primitive double, so an instance that never receives an aim holds 0.0.
	 */
	private double defaultAim;
	
	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getSupport() {
		return support;
	}

	public void setSupport(String support) {
		this.support = support;
	}
	
	public double getDefaultAim() {
		return defaultAim;
	}

	@XmlElement(defaultValue = "0")
	public void setDefaultAim(double defaultAim) {
		this.defaultAim = defaultAim;
	}

	public void read(DataInputStream in) throws IOException {
		internalName = in.readUTF();
		displayName = in.readUTF();
		orientation = StreamUtils.readNullableString(in);
		support = StreamUtils.readNullableString(in);
		// The aim is read last because write emits it after both nullable strings.
		defaultAim = in.readDouble();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(internalName);
		out.writeUTF(displayName);
		StreamUtils.writeNullableString(orientation, out);
		StreamUtils.writeNullableString(support, out);
		out.writeDouble(defaultAim);
	}
}
