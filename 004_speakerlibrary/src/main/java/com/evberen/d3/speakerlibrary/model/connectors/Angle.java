/*
 * Pairs a display string with a double and writes them as a UTF string followed by a double. read
 * expects exactly that order, and a null display makes writeUTF throw.
 */
package com.evberen.d3.speakerlibrary.model.connectors;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Angle {
	private String display;
	private double real;

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public double getReal() {
		return real;
	}

	public void setReal(double real) {
		this.real = real;
	}

	public void read(DataInputStream in) throws IOException {
		display = in.readUTF();
		real = in.readDouble();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(display);
		out.writeDouble(real);
	}
}
