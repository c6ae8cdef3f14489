package com.evberen.d3.speakerlibrary.model.setups;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Holds the predefined setups of a system and stores them as a count followed by each setup.
 */
public class SetupBlock {

	private List<Setup> setups = new ArrayList<>();

	@XmlElementWrapper(name = "setups")
	@XmlElement(name = "setup")
	public List<Setup> getSetups() {
		return setups;
	}

	public void setSetups(List<Setup> setups) {
		this.setups = setups;
	}

	/**
	 * Setups are appended to the existing list.
	 */
	public void read(DataInputStream in) throws IOException {
		// A count of 0 or below reads nothing.
		int setupCount = in.readInt();
		// Nothing is cleared first, so reading twice into one block keeps the earlier setups ahead
		// of the new ones.
		for (int i = 0; i < setupCount; i++) {
			Setup setup = new Setup();
			setup.read(in);
			setups.add(setup);
		}
	}

	public void write(DataOutputStream out) throws IOException {
		// The count is written before the setups and must match them.
		out.writeInt(setups.size());
		for (Setup setup : setups) {
			setup.write(out);
		}
	}
}
