/*
 * Holds a deployment's internal name and stores it as a single modified UTF-8 string, in the same
 * form for reading and writing.
 */
package com.evberen.d3.speakerlibrary.model.frames;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Refers to a deployment by its internal name.
 */
public class DeploymentRef {

	private String internalName;

	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public void read(DataInputStream in) throws IOException {
		internalName = in.readUTF();
	}

	public void write(DataOutputStream out) throws IOException {
		// DataOutputStream.writeUTF throws on a null name and on names longer than 65535 encoded
		// bytes.
		out.writeUTF(internalName);
	}
}
