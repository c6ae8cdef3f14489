/*
 * Holds the list of frames and encodes it as an int count followed by each frame's own encoding,
 * with JAXB exposing it as frame elements inside a frames wrapper.
 */
package com.evberen.d3.speakerlibrary.model.frames;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class FrameBlock {

	private List<Frame> frame = new ArrayList<>();

	@XmlElementWrapper(name = "frames")
	@XmlElement(name = "frame")
	public List<Frame> getFrame() {
		return frame;
	}

	public void setFrame(List<Frame> frame) {
		this.frame = frame;
	}

	/**
	 * Frames are appended to the current list, so reading twice into one block keeps both sets.
	 */
	public void read(DataInputStream in) throws IOException {
		int frameLength = in.readInt();
		for (int i = 0; i < frameLength; i++) {
			Frame frm = new Frame();
			frm.read(in);
			frame.add(frm);
		}
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(frame.size());
		for (Frame frm : frame) {
			frm.write(out);
		}
	}

}
