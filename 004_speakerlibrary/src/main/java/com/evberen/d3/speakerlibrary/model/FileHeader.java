package com.evberen.d3.speakerlibrary.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * First record of a speaker file: its name, format and format version. The version decides the
 * layout of later blocks (e.g. "2.3", "2.7").
 */
public class FileHeader {

	private String name;
	private String format;
	private String formatVersion;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormatVersion() {
		return formatVersion;
	}

	public void setFormatVersion(String formatVersion) {
		this.formatVersion = formatVersion;
	}

	/**
	 * Three strings in the order name, format, formatVersion; write() uses the same order.
	 */
	public void read(DataInputStream in) throws IOException {
		// Each string is modified UTF-8 behind a two-byte length, so read and write must keep the
		// same order.
		name = in.readUTF();
		format = in.readUTF();
		formatVersion = in.readUTF();
	}

	public void write(DataOutputStream out) throws IOException {
		// writeUTF throws NullPointerException for a null field and UTFDataFormatException when
		// the encoding exceeds 65535 bytes.
		out.writeUTF(name);
		out.writeUTF(format);
		out.writeUTF(formatVersion);
	}
}
