package com.evberen.d3.speakerlibrary.model.boxes;

import com.evberen.d3.speakerlibrary.utils.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.bind.annotation.XmlList;

/**
 * An accessory pivot point of a box, as x, y, z coordinates. The list is stored nullable, like the
 * box pivots.
 */
public class AccPivot {

	private List<Double> coordinates;

	@XmlList
	public List<Double> getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(List<Double> coordinates) {
		this.coordinates = coordinates;
	}

	public void read(DataInputStream in) throws IOException {
		// The list layout belongs to StreamUtils; readList and writeList must stay a matching
		// pair.
		coordinates = StreamUtils.readList(in);
	}

	public void write(DataOutputStream out) throws IOException {
		StreamUtils.writeList(coordinates, out);
	}
}
