/*
 * A directed piece of a slice between two 3D points, kept as the first and second value of the
 * inherited pair and optionally tagged with the face and coverage zone it lies on. The start and
 * end accessors map directly onto those pair values, so reverse and the setters change this object
 * in place.
 */
package com.evberen.d3.ui.base.model.slice;

import com.evberen.common.utils.Pair;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.venue.shell.Face;

import javafx.geometry.Point3D;

/**
 * A slice-section between two points.
 */
public class Segment extends Pair<Point3D, Point3D> implements Sequence {
	
	private Face face;
	private Coverage.Zone zone;
	
	/**
	 * With this constructor, face and zone stay null.
	 */
	public Segment(Point3D start, Point3D end) {
		super(start, end);
	}
	
	public Segment(Point3D start, Point3D end, Face face, Coverage.Zone zone) {
		super(start, end);
		setFace(face);
		setZone(zone);
	}
	
	/**
	 * Swaps the two ends in place, so any chain that holds this segment sees the new direction.
	 */
	public void reverse() {
		Point3D temp = getValue1();
		setValue1(getValue2());
		setValue2(temp);
	}
	
	public Point3D getMidPoint() {
		return getStart().midpoint(getEnd());
	}

	public Point3D getStart() {
		return getValue1();
	}

	public void setStart(Point3D startPoint) {
		setValue1(startPoint);
	}

	public Point3D getEnd() {
		return getValue2();
	}

	public void setEnd(Point3D endPoint) {
		setValue2(endPoint);
	}

	public Point3D[] getStartAndEnd() {
		return new Point3D[] {getValue1(), getValue2()};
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
		return "Segment: Start=" + getValue1() + ", End=" + getValue2();
	}

}
