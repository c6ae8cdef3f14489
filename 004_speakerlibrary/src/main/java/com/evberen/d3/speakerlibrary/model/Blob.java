package com.evberen.d3.speakerlibrary.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Raw bytes (e.g. an image) stored as an int length followed by the bytes, so a reader can skip it
 * by its length.
 */
public class Blob {

	/**
	 * Starts empty, so write on a fresh Blob stores just a length of 0.
	 */
	private byte[] data = new byte[0];

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * A negative length is rejected before anything is allocated.
	 */
	public void read(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			throw new IOException("Invalid length: " + length);
		}
		data = new byte[length];
		// readFully blocks until all bytes arrive or throws EOFException; a length of 0 reads
		// nothing.
		in.readFully(data);
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(data.length);
		out.write(data);
	}
}
