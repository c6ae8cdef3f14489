package com.evberen.d3.speakerlibrary.model.boxes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * One input of an input configuration: its display name and the links to the sources it feeds.
 */
public class Input {

	private String displayName;
	private List<Link> links = new ArrayList<>();

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * In XML the links sit inside one <links> element, each as a <link>.
	 */
	@XmlElementWrapper(name = "links")
	@XmlElement(name = "link")
	public List<Link> getLinks() {
		return links;
	}

	public void setLinks(List<Link> links) {
		this.links = links;
	}

	/**
	 * The display name, then an int count and the links; replaces any current links.
	 */
	public void read(DataInputStream in) throws IOException {
		displayName = in.readUTF();
		// A count of 0 or below reads no links.
		int linkCount = in.readInt();
		// A fresh list, so links from an earlier read or from setLinks are dropped rather than
		// added to.
		links = new ArrayList<>();
		for (int i = 0; i < linkCount; i++) {
			Link link = new Link();
			link.read(in);
			links.add(link);
		}
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(displayName);
		// The count is written first and must match the links that follow, so the list must not
		// change during write.
		out.writeInt(links.size());
		for (Link link : links) {
			link.write(out);
		}
	}
}
