package com.evberen.d3.ui.base.actions.soundpressure.scan;

import com.evberen.d3.model.project.venue.shell.SPLFace;

import javafx.geometry.Point3D;

/**
 * A picked point on an SPL face. Both constructors assign the fields once and no setter exists, so
 * a point keeps its committed flag for life.
 */
public class ScanPoint {
	private SPLFace face;
	private Point3D point;
	private boolean committed;
	
	public ScanPoint(SPLFace face, Point3D point) {
		// New points default to uncommitted.
		this(face, point, false);
	}	
	
	public ScanPoint(SPLFace face, Point3D point, boolean committed) {
		super();
		this.face = face;
		this.point = point;
		this.committed = committed;
	}

	public SPLFace getSPLFace() {
		return face;
	}

	public Point3D getPoint() {
		return point;
	}

	/**
	 * Returns true iff this ScanPoint 
	 * is "committed", which means
	 * "ready to be used to generate points
	 * on the plane".
	 * @return
	 */
	public boolean isCommitted() {
		return committed;
	}
	
	@Override
	public String toString() {
		return "ScanPoint [face=" + face + ", point=" + point + ", committed=" + committed + "]";
	}	
	
}
