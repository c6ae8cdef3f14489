/*
 * Holds a list of doubles whose binary form is handled by the StreamUtils list helpers, and checks
 * that list for placeholder values.
 */
package com.evberen.d3.speakerlibrary.model.connectors;

import com.google.common.math.DoubleMath;
import com.evberen.d3.speakerlibrary.utils.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.bind.annotation.XmlList;

public class PivotAngle {
	/**
	 * Stays null until setReal or read assigns it. isValid and write both iterate it, so it must
	 * be set before they are called.
	 */
	private List<Double> real;

	@XmlList
	public List<Double> getReal() {
		return real;
	}

	public void setReal(List<Double> real) {
		this.real = real;
	}

	public void read(DataInputStream in) throws IOException {
		real = StreamUtils.readList(in);
	}

	public void write(DataOutputStream out) throws IOException {
		StreamUtils.writeList(real, out);
	}

	// -9999 marks an unset angle
	public boolean isValid() {
		for (Double value : real) {
			// With a tolerance of 0.1, -9999.05 counts as unset, while -9998.8 does not.
			if(DoubleMath.fuzzyEquals(value, -9999, 0.1)) {
				return false;
			}
		}
		return true;
	}
}
