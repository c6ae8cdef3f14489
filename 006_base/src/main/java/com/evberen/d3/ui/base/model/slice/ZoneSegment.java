/*
 * A run of vertex indices, from start to end inclusive, tagged with the face and coverage zone it
 * belongs to.
 */
package com.evberen.d3.ui.base.model.slice;

import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.venue.shell.Face;

/**
 * A zone configuration outlined between two vertex points.
 */
public class ZoneSegment {
	
	private int startIndex;
	private int endIndex;
	private Face face;
	private Coverage.Zone zone;
	
	/**
	 * Nothing here checks the indices against a vertex count. A start above the end means the
	 * range wraps.
	 */
	public ZoneSegment(int startIndex, int endIndex, Face face, Coverage.Zone zone) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.face = face;
		this.zone = zone;
	}
	
	/**
	 * Copies the two indices; the face and zone are the same objects as in the source.
	 */
	public ZoneSegment(ZoneSegment copy) {
		this(copy.getStartIndex(), copy.getEndIndex(), copy.getFace(), copy.getZone());
	}
	
	/**
	 * For example, start 2 and end 4 cover indices 2 to 4. Start 5 and end 1 wrap, covering every
	 * index from 5 up and every index up to 1. Equal start and end cover that single index.
	 */
	public boolean containsIndex(int index) {
		if (startIndex <= endIndex) {
			return index >= startIndex && index <= endIndex;
		} else {
			// range wraps around past the last index
			return index >= startIndex || index <= endIndex;
		}
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public Face getFace() {
		return face;
	}

	public void setFace(Face face) {
		this.face = face;
	}

	public Coverage.Zone getZone() {
		return zone;
	}

	public void setZone(Coverage.Zone zone) {
		this.zone = zone;
	}

	@Override
	public String toString() {
		return "ZoneSegment [startIndex=" + startIndex + ", endIndex=" + endIndex + ", face=" + face + ", zone=" + zone
				+ "]";
	}
	
	

}
