/*
 * Builds a Slice for a speaker setup from the venue face intersection segments that
 * IntersectionCalcHelper returns. compute3DSlice drives the whole flow. It turns the segments
 * about the setup position into a frame aligned with the setup's turn, optionally trims and
 * extends them against the UIModel section plane, and chains them into one SegmentSequence. It
 * then turns the points back and emits deduplicated vertices plus zone segments that index into
 * them. The origin comes from the setup's persisted D4 model when one is stored; otherwise it is
 * derived from the section plane and written back to that model, so later calls reuse it.
 */
package com.evberen.d3.ui.base.services.slice;

import com.evberen.common.utils.Pair;
import com.evberen.d3.model.base.Point3d;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.slice.Segment;
import com.evberen.d3.ui.base.model.slice.SegmentSequence;
import com.evberen.d3.ui.base.model.slice.Sequence;
import com.evberen.d3.ui.base.model.slice.Slice;
import com.evberen.d3.ui.base.model.slice.ZoneSegment;
import com.evberen.d3.ui.base.services.utils.LookupCachesUIService;
import com.evberen.d3.ui.base.utils.Fx2ModelUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Point3D;
import javafx.scene.transform.Rotate;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceableSliceService extends SliceService {

	private static final Logger LOGGER = LoggerFactory.getLogger(TraceableSliceService.class);

	@Inject
	private UIModel uiModel;

	@Inject
	protected LookupCachesUIService lookupCachesUIService;

	@Inject
	private IntersectionCalcHelper intersectionCalcHelper;

	/**
	 * Returns null when the helper throws or yields no segments, because the exception is logged
	 * and the empty list is kept. The step order matters: trimming and extension run in the
	 * aligned frame before joining, and joining removes every entry from segments2D.
	 */
	@Override
	public Slice compute3DSlice(SpeakerSetup setup) {

		LOGGER.debug("Computing Slice for {} {}...", setup.getLibraryId(), setup.getName());

		List<Segment> segments = Collections.emptyList();

		try {
			segments = this.intersectionCalcHelper.computeVenueFaceIntersections(setup, false);
		} catch (Exception e) {
			LOGGER.error("Failed to compute venue face intersections for {}", setup.getName(), e);
		}

		// Both rotations pivot on the setup position about the Z axis with opposite angles, so rot
		// undoes invRot. Points go into the aligned frame with invRot and come back to venue
		// coordinates with rot, and Z is unchanged either way.
		Rotate rot = new Rotate(-setup.getTurn(), setup.getPosition().getX(), setup.getPosition().getY(), setup.getPosition().getZ(), Rotate.Z_AXIS);
		Rotate invRot = new Rotate(setup.getTurn(), setup.getPosition().getX(), setup.getPosition().getY(), setup.getPosition().getZ(), Rotate.Z_AXIS);

		double setupYPos = setup.getPosition().getY();

		List<Segment> segments2D = segments.stream()
				.map(segm -> {
					Point3D segmStart2D = invRot.transform(segm.getStart());
					Point3D segmEnd2D = invRot.transform(segm.getEnd());
					return new Segment(segmStart2D, segmEnd2D, segm.getFace(), segm.getZone());
				})
				.collect(Collectors.toList());

		if (segments2D.isEmpty()) {
			return null;
		}

		// The section plane corners are turned into the same aligned frame as the segments, so
		// that trimming and extension compare like with like.
		Point3d[] sectionPlane = this.uiModel.getSectionPlane(setup);

		if (sectionPlane != null) {

			List<Point3D> sectionPlane2D = Arrays.stream(sectionPlane)
					.map(point -> invRot.transform(Fx2ModelUtils.toPoint3D(point)))
					.collect(Collectors.toList());

			LOGGER.trace("Trimming To SectionPlane...");
			trimToSectionPlane(segments2D, sectionPlane2D);
			LOGGER.trace("Adding SectionPlane Segments...");
			addSectionPlaneSegments(segments2D, sectionPlane2D, setupYPos);
		}

		LOGGER.trace("Joining Sequences...");
		SegmentSequence sequence = joinSequences(segments2D);

		// A stored origin wins; only when none is stored is one computed and persisted through
		// addOriginMarker.
		Point3D origin = getSliceOrigin(setup);
		if (origin == null) {
			origin = findSliceOrigin(sequence, setup);
			addOriginMarker(origin, setup);
		}

		LOGGER.debug("Creating Slice...");

		Slice slice = new Slice(setup);

		LOGGER.trace("Adding Vertices & ZoneSegments to Slice...");
		Point3D lastPoint = null;
		// A point is added only when it lies more than 0.05 from the last added vertex. For
		// example, A (0,0,0)->(1,0,0) adds two vertices. B (1.02,0,0)->(2,0,0) then skips its
		// start and adds only its end, giving size 3, so the zone segment for B uses indices 1 and
		// 2, the shared corner and B's end.
		for (Segment segment : sequence.getSegments()) {
			Point3D start = rot.transform(segment.getStart());
			Point3D end = rot.transform(segment.getEnd());
			boolean added = false;
			if (lastPoint == null || lastPoint.distance(start) > 0.05) {
				slice.getVertices().add(Fx2ModelUtils.toPoint3D(start));
				LOGGER.trace(" - Adding start point {} to Slice Vertices...", start);
				lastPoint = start;
				added = true;
			}
			if (lastPoint == null || lastPoint.distance(end) > 0.05) {
				slice.getVertices().add( Fx2ModelUtils.toPoint3D(end));
				LOGGER.trace(" - Adding end point {} to Slice Vertices...", end);
				lastPoint = end;
				added = true;
			}
			// When neither end was added, the segment is degenerate against the last vertex and no
			// zone segment is created for it.
			if (added && segment.getZone() != null) {
				int size =  slice.getVertices().size();
				ZoneSegment zoneSegment = new ZoneSegment(size-2, size-1, segment.getFace(), segment.getZone());
				slice.getZoneSegments().add(zoneSegment);
				LOGGER.trace("   - Adding {} built from {} to Slice ZoneSegments...", zoneSegment, segment);
			} else {
				LOGGER.trace("   - NOT adding {} to Slice ZoneSegments (added={}, segment.getZone()={})", segment, added, segment.getZone());
			}
		}

		LOGGER.trace("Completed computing Slice for {} {}", setup.getLibraryId(), setup.getName());

		return slice;
	}

	/**
	 * Greedy chaining: the first entry seeds the chain, which is then extended at its end and at
	 * its start from the remaining entries. The input list is emptied as a side effect. Each round
	 * adds to the same orderedSegments list, so the result holds every input entry.
	 */
	private <T extends Sequence> SegmentSequence joinSequences(List<T> unorderedSequences) {
		LinkedList<T> orderedSegments = new LinkedList<>();

		while (!unorderedSequences.isEmpty()) {
			LOGGER.trace("  Processing {} from unorderedSequences...", unorderedSequences.get(0));

			orderedSegments.add(unorderedSequences.remove(0));

			populateSequence(orderedSegments, unorderedSequences, Direction.FROM_RHS);
			populateSequence(orderedSegments, unorderedSequences, Direction.FROM_LHS);

			SegmentSequence sequence = new SegmentSequence(orderedSegments);

			LOGGER.trace("  Added {} to new {}", orderedSegments, sequence);
		}

		SegmentSequence result = new SegmentSequence(orderedSegments);

		LOGGER.trace("  Added {} to return value {}", orderedSegments, result);

		return result;
	}

	@SuppressWarnings("unchecked")
	private <T extends Sequence> void populateSequence(List<T> orderedSequences, List<T> sequences, Direction dir) {

		LOGGER.trace("    Populating Sequences orderedSequences={}, sequences={}, dir={}", orderedSequences, sequences, dir);

		boolean run=true;
		while (!sequences.isEmpty() && run) {

			Sequence lastSeq = orderedSequences.get(orderedSequences.size() - 1);

			LOGGER.trace("    Handling {}", lastSeq);

			Pair<Double, Sequence> clSegmL = findClosestSequence(lastSeq, dir, sequences, Direction.FROM_LHS);
			Pair<Double, Sequence> clSegmR = findClosestSequence(lastSeq, dir, sequences, Direction.FROM_RHS);

			Sequence nextSegm = null;
			// Reversal makes the touching point face the chain. With dir FROM_RHS and the last
			// element ending at (0,0,0), a candidate starting at (1,0,0) (distance 1) loses to one
			// ending at (0.5,0,0) (distance 0.5). The second candidate is reversed so that its old
			// end becomes its start, and it is appended.
			if (clSegmL != null && clSegmR != null) {
				if (clSegmL.getValue1() < clSegmR.getValue1()) {
					nextSegm = clSegmL.getValue2();
					LOGGER.trace("    - Next segment (from left): {}", nextSegm);
					if (dir == Direction.FROM_LHS) {
						LOGGER.trace("      - (Reversed)");
						nextSegm.reverse();
					}
				} else {
					nextSegm = clSegmR.getValue2();
					LOGGER.trace("    - Next segment (from right): {}", nextSegm);
					if (dir == Direction.FROM_RHS) {
						LOGGER.trace("      - (Reversed)");
						nextSegm.reverse();
					}
				}
			} else if (clSegmL != null) {
				nextSegm = clSegmL.getValue2();
				LOGGER.trace("    - Next segment (from left): {}", nextSegm);
				if (dir == Direction.FROM_LHS) {
					LOGGER.trace("      - (Reversed)");
					nextSegm.reverse();
				}
			} else if (clSegmR != null) {
				nextSegm = clSegmR.getValue2();
				LOGGER.trace("    - Next segment (from right): {}", nextSegm);
				if (dir == Direction.FROM_RHS) {
					LOGGER.trace("      - (Reversed)");
					nextSegm.reverse();
				}
			}

			if (nextSegm != null) {
				sequences.remove(nextSegm);

				if (dir == Direction.FROM_RHS) {
					LOGGER.trace("    Adding next segment {} to end of collection", nextSegm);
					orderedSequences.add((T) nextSegm);
				} else {
					LOGGER.trace("    Adding next segment {} to start of collection", nextSegm);
					orderedSequences.add(0, (T) nextSegm);
				}
			} else {
				LOGGER.trace("    No next segment found - stopping", nextSegm);
				run=false;
			}
		}

		LOGGER.trace("    Finished Populating Sequences with dir={} - orderedSequences={}", dir, orderedSequences);
	}

	/**
	 * Linear scan that compares each target's start (FROM_LHS) or end (FROM_RHS) with the source's
	 * start or end. The strict comparison keeps the first of equally distant targets. The method
	 * returns null when nothing beats Double.MAX_VALUE, for example when the list is empty.
	 */
	private Pair<Double, Sequence> findClosestSequence(Sequence src, Direction srcDir, List<? extends Sequence> trgList, Direction trgDir) {

		LOGGER.trace("      Locating {} of closest sequence to the {} from source {}",
						trgDir==Direction.FROM_LHS ? "Start" : "End",
						srcDir==Direction.FROM_LHS ? "Start" : "End",
						src);

		Point3D srcPoint = srcDir == Direction.FROM_LHS ? src.getStart() : src.getEnd();
		double minDist = Double.MAX_VALUE;
		Sequence minSegm = null;

		double dist;

		for (Sequence trgSequence : trgList) {
			if (trgDir == Direction.FROM_LHS) {
				dist = trgSequence.getStart().distance(srcPoint);
			} else {
				dist = trgSequence.getEnd().distance(srcPoint);
			}
			if (dist < minDist) {
				minDist = dist;
				minSegm = trgSequence;
				LOGGER.trace("      - Current closest sequence {} found at {} from the {} of source {}",
						minSegm,
						minDist,
						srcDir==Direction.FROM_LHS ? "Start" : "End",
						src);
			}
		}

		if (minSegm != null) {
			LOGGER.trace("      Found closest sequence {} at {} from the {} of source {}",
					minSegm,
					minDist,
					srcDir==Direction.FROM_LHS ? "Start" : "End",
					src);
			return new Pair<>(minDist, minSegm);
		} else {
			LOGGER.trace("      No closest sequence found near the {} of source {}",
					srcDir==Direction.FROM_LHS ? "Start" : "End",
					src);
			return null;
		}
	}

	/**
	 * The persisted origin holds only X and Z; Y is filled in from the current setup position.
	 */
	private Point3D getSliceOrigin(SpeakerSetup setup) {
		D4SliceModel d4Model = setup.getPersistedD4SliceModel();
		if (d4Model != null && d4Model.getSliceOrigin() != null) {
			Position2D origin2D = d4Model.getSliceOrigin();
			return new Point3D(origin2D.getX(), setup.getPosition().getY(), origin2D.getZ());
		} else {
			return null;
		}
	}

	/**
	 * Only X and Z are stored, and nothing happens when the setup has no persisted D4 model.
	 */
	public void addOriginMarker(Point3D origin, SpeakerSetup setup) {
		D4SliceModel d4Model = setup.getPersistedD4SliceModel();
		if (d4Model != null) {
			d4Model.setSliceOrigin(new Position2D(origin.getX(), origin.getZ()));
		}
	}

	/**
	 * Passes true, so only the section plane decides the origin and the segment scan is skipped.
	 */
	public Point3D findSliceOrigin(SegmentSequence sequence, SpeakerSetup setup) {
		return findSliceOrigin(sequence, setup, true);
	}

	private Point3D findSliceOrigin(SegmentSequence sequence, SpeakerSetup setup, boolean useSectionPlaneOnly) {

		double setupXPos = setup.getPosition().getX();
		Point3D origin = null;
		double minX = Double.MAX_VALUE;
		double maxZ = -Double.MAX_VALUE;

		// The segment scan considers only segments whose X range spans the setup X. It keeps the
		// one whose computed point has the highest Z that is still below the setup Z, and records
		// that segment's lower-X endpoint as the origin.
		if (!useSectionPlaneOnly) {

			for (Segment segment : sequence.getSegments()) {

				Point3D start = segment.getStart();
				Point3D end = segment.getEnd();

				if (start.getX() <= setupXPos && end.getX() >= setupXPos) {

					Point3D perpendicularIntersection = getIntersectionCoordinates(start, end, setupXPos);

					if (perpendicularIntersection.getZ() > maxZ && perpendicularIntersection.getZ() < setup.getPosition().getZ()) {
						origin = start;
						maxZ = start.getZ();
						LOGGER.trace("    {} of {} has the current Max Z {} at origin {}", segment, sequence, maxZ, origin);
					}
				} else if (start.getX() >= setupXPos && end.getX() <= setupXPos) {
					Point3D perpendicularDissection = getIntersectionCoordinates(end, start, setupXPos);
					if (perpendicularDissection.getZ() > maxZ && perpendicularDissection.getZ() < setup.getPosition().getZ()) {
						origin = end;
						maxZ = end.getZ();
						LOGGER.trace("    {} of {} has the current Max Z {} at origin {}", segment, sequence, maxZ, origin);
					}
				}
			}
		}


		// Find origin based on SectionPlane as well...
		Point3d[] sectionPlane = this.uiModel.getSectionPlane(setup);
		if (sectionPlane != null) {

			Rotate invRot = new Rotate(setup.getTurn(), setup.getPosition().getX(), setup.getPosition().getY(), setup.getPosition().getZ(), Rotate.Z_AXIS);

			List<Point3D> sectionPlane2D = Arrays.stream(sectionPlane)
					.map(point -> invRot.transform(Fx2ModelUtils.toPoint3D(point)))
					.collect(Collectors.toList());

			Point3D bottomLeft = null;
			// Because the comparison on X is strict, the first vertex with the smallest X wins.
			// maxZ rises only when a new minimum-X vertex is found. With (2,0,5), (1,0,3) and
			// (1,0,8), bottomLeft is (1,0,3) and maxZ stays 5, so the origin is (1,0,5).
			for (Point3D vertex : sectionPlane2D) {
				LOGGER.trace("Checking vertex of section plane at {}", vertex);
				if (vertex.getX() < minX ) {
					bottomLeft = vertex;
					minX = vertex.getX();
					if (vertex.getZ() > maxZ) {
						maxZ = vertex.getZ();
					}
					LOGGER.trace("Found current bottom-left vertex of section plane at {}", bottomLeft);
				}
			}

			if (bottomLeft != null) {
				origin = new Point3D(minX, bottomLeft.getY(), maxZ);
				LOGGER.trace("Determined origin to be at {}, at bottom-left of vertex {} of section plane", origin, bottomLeft);
			} else {

				// This branch is reached only for an empty section plane array; then any origin
				// from the segment scan is kept, or (0,0,0) if there is none.
				if (origin == null) {
					origin = new Point3D(0, 0, 0);
				}

				LOGGER.warn("No top-left vertex of section plane found, defaulting to using origin {}", origin);
			}
		} else {
			LOGGER.warn("No section plane defined for {} {}", setup.getLibraryId(), setup.getName());
		}

		LOGGER.trace("  origin is at {} with z-coordinate={}", origin, origin == null ? "<undefined>" : origin.getZ() );

		return origin;
	}

	/**
	 * Returns the point lying xPos units from start along the unit direction toward end. For start
	 * (0,0,0), end (3,0,4) and xPos 5, the unit vector is (0.6,0,0.8) and the result is (3,0,4).
	 */
	private Point3D getIntersectionCoordinates(Point3D start, Point3D end, double xPos) {
		Point3D unitVector = end.subtract(start).normalize();
		Point3D intersection = start.add(new Point3D(xPos * unitVector.getX(), xPos * unitVector.getY(), xPos * unitVector.getZ()));	// V·r + r0
		LOGGER.trace("Point on line between {} and {} under x-coordinate {}={}", start, end, xPos, intersection);
		return intersection;
	}
}
