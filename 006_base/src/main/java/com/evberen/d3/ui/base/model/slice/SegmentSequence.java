/*
 * A chain of segments built from a mixed list of single segments and other chains, flattened in
 * list order into one list. The start is the first segment's start and the end is the last
 * segment's end. reverse flips both the order and each segment, so the chain still runs end to
 * end.
 */
package com.evberen.d3.ui.base.model.slice;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.geometry.Point3D;

/**
 * A continuous sequence of Segments.
 */
public class SegmentSequence implements Sequence {
	
	private List<Segment> segments;
	
	/**
	 * Nested chains add their own segment objects rather than copies, so reversing either chain
	 * also flips the shared segments. Sequence types other than these two are skipped.
	 */
	public SegmentSequence(List<? extends Sequence> ordered) {
		this.segments = new LinkedList<>();
		if (!ordered.isEmpty()) {
			for (Sequence sequence : ordered) {
				if (sequence instanceof Segment) {
					segments.add((Segment) sequence);
				} else if (sequence instanceof SegmentSequence) {
					segments.addAll(((SegmentSequence) sequence).getSegments());
				}
			}
		}
	}

	public List<Segment> getSegments() {
		return segments;
	}
	
	/**
	 * Returns the plain average of the segment midpoints; for example, midpoints (0,0,0) and
	 * (4,2,0) give (2,1,0).
	 */
	public Point3D getCentrePoint() {
		Point3D result = new Point3D(0d, 0d, 0d);
		for (Segment segment : segments) {
			result = result.add(segment.getMidPoint());
		}
		result = result.multiply(1d / segments.size());
		return result;
	}
	
	public Point3D getStart() {
		if (!segments.isEmpty())
			return segments.get(0).getStart();
		return null;
	}
	
	public Point3D getEnd() {
		if (!segments.isEmpty())
			return segments.get(segments.size() - 1).getEnd();
		return null;
	}
	
	public void reverse() {
		Collections.reverse(segments);
		segments.forEach(segment -> segment.reverse());
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("Sequence:\n");
		for (Segment segment : segments) {
			str.append(segment.toString()).append("\n");
		}
		return str.toString();
	}

}
