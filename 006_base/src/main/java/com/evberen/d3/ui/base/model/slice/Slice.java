/*
 * Holds the vertex list of one slice for a speaker setup, together with zone segments that tag
 * vertex index ranges with a face and a zone. Both lists are returned live, so callers fill and
 * edit them directly.
 */
package com.evberen.d3.ui.base.model.slice;

import com.evberen.d3.model.base.Point3d;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Vertices of a slice together with their zone segments.
 */
public class Slice {
	
	private List<Point3d> vertices;
	private SpeakerSetup setup;
	private List<ZoneSegment> zoneSegments;
	private Point3d arrayPos;
	
	public Slice(SpeakerSetup setup) {
		this.setup = setup;
		
		vertices = new LinkedList<>();
		zoneSegments = new LinkedList<>();
	}

	public SpeakerSetup getSetup() {
		return setup;
	}

	public List<Point3d> getVertices() {
		return vertices;
	}
	
	/**
	 * Returns the first segment, in list order, whose range covers the index, or null if none
	 * does.
	 */
	public ZoneSegment getZoneSegment(int pointIndex) {
		return zoneSegments.stream()
				.filter(seg -> seg.containsIndex(pointIndex))
				.findFirst()
				.orElse(null);
	}
	
	public List<ZoneSegment> getZoneSegments() {
		return zoneSegments;
	}
	
	/**
	 * Zones are compared by reference, not by equals.
	 */
	public List<ZoneSegment> getZoneSegments(Coverage.Zone zone) {
		return zoneSegments.stream()
				.filter(s -> s.getZone() == zone)
				.collect(Collectors.toList());
	}

	public Point3d getArrayPos() {
		return arrayPos;
	}

	public void setArrayPos(Point3d arrayPos) {
		this.arrayPos = arrayPos;
	}

}
