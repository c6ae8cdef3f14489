package com.evberen.d3.core.services.rigging;

import com.evberen.common.utils.Pair;
import com.evberen.d3.core.slice.domain.CoordinateProjection;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.deployment.LiftType;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.venue.VenueShell;
import com.evberen.d3.model.project.venue.slice.d4.LineSegment2D;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.model.utils.GeoMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.apache.commons.math3.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the side-on section of a speaker setup: the projected cabinet and frame geometry plus every
 * pick point, expressed in the slice frame around the setup's position and turn.
 */
public class RiggingSectionService {

	private static final Logger LOGGER = LoggerFactory.getLogger(RiggingSectionService.class);

	@Inject
	private DeviceLibraryService libraryService;

	@Inject
	private RiggingPoseService poseService;

	@Inject
	private VenueFloorService floorService;

	/**
	 * Per-device side-on outlines, cached by system and device config.
	 */
	private static final Map<String, List<double[][]>> LOCAL_OUTLINES = new ConcurrentHashMap<>();

	/**
	 * A device part whose local Y axis projects to a span at or above this is not side-on, so there is
	 * no side-on frame to map its outline into.
	 */
	private static final double SIDE_ON_TOLERANCE = 1e-6;

	/**
	 * The heights above the venue floor of the highest and the lowest mesh vertex of this setup's
	 * placed cabinets, as {@code [top, bottom]}. Returns {@code null} when the setup is null or there
	 * is no placed geometry to measure.
	 */
	public double[] cabinetHeights(final SpeakerSetup speakerSetup, final VenueShell venueShell) {
		if (speakerSetup == null) {
			return null;
		}
		// Starting from the extremes means any real vertex replaces both; if none is seen, maxZ
		// stays below minZ and the method returns null.
		double maxZ = -Double.MAX_VALUE;
		double minZ = Double.MAX_VALUE;
		final String libraryId = speakerSetup.getLibraryId();
		// The list order doesn't matter here, because only the overall min and max Z are kept.
		for (final AbstractSpeaker speaker : new SpeakerSetupWrapper(speakerSetup).getSpeakerFlatList()) {
			final RealMatrix m = speaker.getAbsolutePositionMatrix();
			// A cabinet with no placement has no world position, so its mesh can't be measured and
			// it is skipped.
			if (m == null) {
				continue;
			}
			final double[][] vertices;
			try {
				final Pair<double[][], int[][]> mesh = libraryService.getMesh(libraryId, speaker);
				if (mesh == null || mesh.getValue1() == null) {
					continue;
				}
				vertices = mesh.getValue1();
			} catch (final RuntimeException e) {
				// Missing cabinet mesh - contribute nothing; the remaining cabinets still drive the range.
				LOGGER.debug("No mesh for {} / {}: {}", libraryId, speaker.getLibraryId(), e.getMessage());
				continue;
			}
			// The mesh vertices are local to the cabinet; the placement matrix takes them into
			// world space before Z is read.
			for (final double[] vertex : GeoMath.transformVertices(vertices, m)) {
				maxZ = Math.max(maxZ, vertex[2]);
				minZ = Math.min(minZ, vertex[2]);
			}
		}
		if (maxZ < minZ) {
			return null; // nothing deployed to measure
		}
		// Both heights are measured at the setup's own X/Y, not under each cabinet, so a sloped
		// floor is sampled at one spot.
		final Point at = speakerSetup.getPosition();
		return new double[] {
				floorService.heightAboveFloor(venueShell, at.getX(), at.getY(), maxZ),
				floorService.heightAboveFloor(venueShell, at.getX(), at.getY(), minZ)
		};
	}

	/**
	 * The section of one setup, or {@code null} when the setup is null, has no poses or yields no
	 * projectable geometry.
	 *
	 * @param speakerSetup the setup whose cabinets and frames are drawn
	 * @param venueShell its venue - resolves the floor heights
	 * @return the section drawing
	 */
	public SectionData computeSection(final SpeakerSetup speakerSetup, final VenueShell venueShell) {
		if (speakerSetup == null) {
			return null;
		}
		// An empty pose list ends the method before any projection, so later code can assume at
		// least one top and bottom pose.
		final List<RiggingPose> poses = poseService.computePoses(speakerSetup);
		if (poses.isEmpty()) {
			return null;
		}

		final SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(speakerSetup);
		final String libraryId = speakerSetup.getLibraryId();
		final double turnDegrees = speakerSetup.getTurn();
		final Point origin = speakerSetup.getPosition();

		final List<LineSegment2D> cabinetLines = new ArrayList<>();
		final List<LineSegment2D> frameLines = new ArrayList<>();
		final List<SectionData.PinPoint2D> pinPoints = new ArrayList<>();
		final List<SectionData.BoxLabel> labels = new ArrayList<>();
		final List<Position2D> extent = new ArrayList<>();
		// Clusters are drawn as outlines instead of full wireframes.
		final boolean drawOutline = SpeakerType.CLUSTER == speakerSetup.getType();

		// Cabinets - paired by index with the poses.
		final List<AbstractSpeaker> boxes = wrapper.getSpeakerFlatList();
		// Cabinets and poses are matched by list position; any extra cabinets or extra poses
		// beyond the shorter list are left out.
		for (int i = 0; i < boxes.size() && i < poses.size(); i++) {
			final List<Position2D> points = drawOutline
					? projectOutline(libraryId, boxes.get(i), origin, turnDegrees, cabinetLines)
					: projectWireframe(libraryId, boxes.get(i), origin, turnDegrees, cabinetLines);
			// A cabinet that projects to nothing gets no label, which keeps centreOf from seeing
			// an empty list.
			if (points.isEmpty()) {
				continue;
			}
			extent.addAll(points);
			// The label uses the pose's box number, so its meaning depends on the index pairing
			// above.
			labels.add(new SectionData.BoxLabel(centreOf(points), poses.get(i).boxNumber()));
		}

		// Only one-point lifts mark the frame's selected pick point.
		final boolean onePoint = speakerSetup.getLiftType() == LiftType.ONE_POINT;

		// External frames with their pick points.
		for (final SingleFrame frame : wrapper.getExternalSingleFrames()) {
			final List<Position2D> points = drawOutline
					? projectOutline(libraryId, frame, origin, turnDegrees, frameLines)
					: projectWireframe(libraryId, frame, origin, turnDegrees, frameLines);
			// In outline drawings the pick holes are drawn, and their centres ground the pins.
			final double[][] holeCentres = drawOutline
					? addPickHoles(libraryId, frame, origin, turnDegrees, frameLines)
					: null;
			// Frame points go into the extent even when empty; only the final emptiness check
			// decides whether there is a section.
			extent.addAll(points);
			extent.addAll(collectPinPoints(libraryId, frame, origin, turnDegrees, onePoint, holeCentres, pinPoints));
		}

		// A cluster's bottom frame that isn't an external frame: draw its outline and holes, but no pins.
		if (drawOutline && wrapper.getBottomFrame() instanceof SingleFrame bottom
				&& !wrapper.getExternalSingleFrames().contains(bottom)) {
			// Without the contains check, a bottom frame that is also external would be drawn
			// twice.
			extent.addAll(projectOutline(libraryId, bottom, origin, turnDegrees, frameLines));
			addPickHoles(libraryId, bottom, origin, turnDegrees, frameLines);
		}

		// With no points, boundsOf would return infinite bounds, so the method returns null
		// instead.
		if (extent.isEmpty()) {
			LOGGER.debug("No section geometry for setup {}", speakerSetup.getName());
			return null;
		}

		final RiggingPose top = poseService.topPose(poses);
		final RiggingPose bottom = poseService.bottomPose(poses);
		// The top pivot is preferred; the pose position is used only when the pose has no pivot.
		final Point topWorld = top.topPivotWorld() != null ? top.topPivotWorld() : top.position();
		// The bottom anchor comes from the bottom pose, or the setup position for a stack.
		final Point bottomWorld = resolveBottomAnchor(speakerSetup, bottom);
		final Position2D hangPoint = project(topWorld, origin, turnDegrees);
		final Position2D bottomPoint = project(bottomWorld, origin, turnDegrees);
		// Trim is the height of the hang anchor above the floor directly beneath it.
		final double trim = floorService.heightAboveFloor(venueShell, topWorld.getX(), topWorld.getY(), topWorld.getZ());
		final double bottomHeight = floorService.heightAboveFloor(venueShell, bottomWorld.getX(), bottomWorld.getY(), bottomWorld.getZ());

		return new SectionData(cabinetLines, frameLines, pinPoints, labels, boundsOf(extent),
				hangPoint, bottomPoint, trim, bottomHeight, frameAngle(speakerSetup, wrapper, top),
				bottomAngle(drawOutline, libraryId, boxes, bottom, origin, turnDegrees), drawOutline);
	}

	/**
	 * The bottom edge angle: in outline drawings the underside angle of the bottom pose's cabinet when
	 * it can be found, otherwise the bottom pose's tilt.
	 */
	private double bottomAngle(final boolean outline, final String libraryId, final List<AbstractSpeaker> boxes,
	        final RiggingPose bottom, final Point origin, final double turnDegrees) {
		// A negative or out-of-range index, such as a pose without a cabinet, falls straight
		// through to the tilt.
		final int index = bottom.cabinetIndex();
		if (outline && index >= 0 && index < boxes.size()) {
			final double angle = undersideAngle(libraryId, boxes.get(index), origin, turnDegrees);
			if (!Double.isNaN(angle)) {
				return angle;
			}
		}
		return bottom.tilt();
	}

	/**
	 * The side-on angle in degrees of a cabinet's longest outline edge whose outward normal points
	 * decidedly downward, or NaN when the cabinet isn't side-on, has no outline or no such edge.
	 */
	private double undersideAngle(final String libraryId, final Connectable box, final Point origin,
	                              final double turnDegrees) {
		final SideOnMap map = SideOnMap.of(box, origin, turnDegrees);
		if (map == null) {
			return Double.NaN;
		}
		final List<double[][]> loops = localOutline(libraryId, box);
		if (loops == null) {
			return Double.NaN;
		}
		double[] best = null; // {dx, dz} in the side-on span
		double bestLength = 0;
		for (final double[][] loop : loops) {
			// The sign of the area gives the loop's direction, so the normal computed below points
			// outward whichever way the loop runs.
			final double winding = Math.signum(MeshOutline.signedArea(loop));
			for (int i = 0; i < loop.length; i++) {
				final double[] a = loop[i];
				// The modulo wraps the last vertex back to the first, so the closing edge is also
				// tested.
				final double[] b = loop[(i + 1) % loop.length];
				final double dx = b[0] - a[0];
				final double dz = b[1] - a[1];
				final double length = Math.hypot(dx, dz);
				// Z component of the edge's outward unit normal, signed by the loop's winding.
				final double nz = winding * (-dx) / Math.max(length, 1e-12);
				// A normal Z below -0.7 means the edge faces more than about 45 degrees downward;
				// of those edges, the longest wins.
				if (length > bestLength && nz < -0.7) {
					bestLength = length;
					best = new double[] {dx, dz};
				}
			}
		}
		if (best == null) {
			return Double.NaN;
		}
		// The local edge direction is mapped onto the slice axes with no origin offset, because it
		// is a direction, not a point.
		double sx = map.directionX(best[0], best[1]);
		double sz = map.directionZ(best[0], best[1]);
		// Example: a direction of (-2, 1) becomes (2, -1), so the same edge gives about -26.6
		// degrees whichever way it was traversed.
		if (sx < 0) { // an edge runs either way; normalise it to point along +X
			sx = -sx;
			sz = -sz;
		}
		return Math.toDegrees(Math.atan2(sz, sx));
	}

	/**
	 * The display angle of the frame: the first external frame's tilt when not stacked, otherwise the
	 * top pose's tilt.
	 */
	private static double frameAngle(final SpeakerSetup speakerSetup, final SpeakerSetupWrapper wrapper,
	                                 final RiggingPose top) {
		final boolean stacked = speakerSetup.getDeployment() != null
				&& Support.STACK == speakerSetup.getDeployment().getType();
		// Only the first external frame is used, even when the setup has several.
		final java.util.List<SingleFrame> external = wrapper.getExternalSingleFrames();
		if (!stacked && !external.isEmpty() && external.get(0).getAbsolutePositionMatrix() != null) {
			return RiggingPoseService.extractTiltDeg(external.get(0).getAbsolutePositionMatrix());
		}
		return top.tilt();
	}

	/**
	 * The bottom anchor: the setup position for a stack, otherwise the bottom pose's lower pivot or
	 * its position.
	 */
	private Point resolveBottomAnchor(final SpeakerSetup speakerSetup, final RiggingPose bottom) {
		final boolean stacked = speakerSetup.getDeployment() != null
				&& Support.STACK == speakerSetup.getDeployment().getType();
		if (stacked) {
			return speakerSetup.getPosition();
		}
		return bottom.bottomPivotWorld() != null ? bottom.bottomPivotWorld() : bottom.position();
	}

	/**
	 * Projects one device's outer outline loops into the section and appends their edges. Returns the
	 * projected vertices for extent/label use; a device that isn't side-on or has no outline falls back
	 * to the wireframe.
	 */
	private List<Position2D> projectOutline(final String libraryId, final Connectable device,
	                                        final Point origin, final double turnDegrees,
	                                        final List<LineSegment2D> lineSink) {
		if (device.getAbsolutePositionMatrix() == null) {
			return new ArrayList<>();
		}
		final SideOnMap map = SideOnMap.of(device, origin, turnDegrees);
		// When the map is null, the mesh is never loaded, so a device that isn't side-on never
		// fills the outline cache.
		final List<double[][]> loops = map == null ? null : localOutline(libraryId, device);
		if (loops == null) {
			// Not side-on or no mesh - the wireframe is the best there is.
			return projectWireframe(libraryId, device, origin, turnDegrees, lineSink);
		}
		final List<Position2D> points = new ArrayList<>();
		for (final double[][] loop : loops) {
			Position2D first = null;
			Position2D last = null;
			for (final double[] vertex : loop) {
				final Position2D current = map.place(vertex[0], vertex[1]);
				points.add(current);
				if (last != null) {
					lineSink.add(new LineSegment2D(last, current));
				} else {
					first = current;
				}
				last = current;
			}
			// A single-vertex loop leaves first equal to last, so no closing segment is added back
			// onto itself.
			if (first != null && last != first) {
				lineSink.add(new LineSegment2D(last, first)); // close the loop
			}
		}
		return points;
	}

	/**
	 * Draws a frame's pick-hole rings, found by {@link HoleRings} from the frame's projected wireframe
	 * and its pick points.
	 *
	 * @return the slice-frame hole centres for grounding the pick points, or null when the frame's
	 *         data is missing or it has fewer than two pick points
	 */
	private double[][] addPickHoles(final String libraryId, final SingleFrame frame, final Point origin,
	                                final double turnDegrees, final List<LineSegment2D> lineSink) {
		final RealMatrix matrix = frame.getAbsolutePositionMatrix();
		if (matrix == null) {
			return null;
		}
		final Pair<double[][], int[][]> wireframe;
		final List<Point> pickPoints;
		try {
			wireframe = libraryService.getWireframe(libraryId, frame);
			pickPoints = libraryService.getFramePickPoints(libraryId, frame.getLibraryId());
		} catch (final RuntimeException e) {
			// Missing frame/pick data: the holes just aren't drawn.
			LOGGER.debug("No hole data for {} / {}: {}", libraryId, frame.getLibraryId(), e.getMessage());
			return null;
		}
		if (wireframe == null || wireframe.getValue1() == null || wireframe.getValue2() == null
				|| pickPoints == null || pickPoints.size() < 2) {
			return null;
		}
		final double[][] vertices = wireframe.getValue1();
		final int[][] edges = wireframe.getValue2();
		final double[][] world = GeoMath.transformVertices(vertices, matrix);
		final Position2D[] slice = new Position2D[world.length];
		final double[][] sliceXZ = new double[world.length][];
		for (int i = 0; i < world.length; i++) {
			slice[i] = CoordinateProjection.projectToSlice(world[i][0], world[i][1], world[i][2],
					origin.getX(), origin.getY(), origin.getZ(), turnDegrees);
			sliceXZ[i] = new double[] { slice[i].getX(), slice[i].getZ() };
		}
		final List<double[]> pinsXZ = new ArrayList<>(pickPoints.size());
		for (final Point local : pickPoints) {
			final Position2D pin = project(GeoMath.multiply(matrix, local), origin, turnDegrees);
			pinsXZ.add(new double[] { pin.getX(), pin.getZ() });
		}
		final HoleRings.Selection holes = HoleRings.find(sliceXZ, edges, pinsXZ);
		for (final int[] edge : holes.edges()) {
			// Wireframe edge indices start at 1. Unlike projectWireframe, these indices are not
			// range-checked here.
			lineSink.add(new LineSegment2D(slice[edge[0] - 1], slice[edge[1] - 1]));
		}
		return holes.centres();
	}

	/**
	 * The outer loops of the device's local mesh seen side-on (local x and z), via
	 * {@link MeshOutline}. Cached per device config. Returns null when the mesh is missing or empty.
	 */
	private List<double[][]> localOutline(final String libraryId, final Connectable device) {
		// Speakers add their input config to the key; the class name keeps speaker and frame ids apart.
		final String config = device instanceof AbstractSpeaker speaker ? speaker.getInputConfigId() : "";
		// Separators keep the key parts apart. Without the class name, a speaker and a frame with
		// the same library id could share one entry.
		final String key = libraryId + "|" + device.getClass().getSimpleName() + "|"
				+ device.getLibraryId() + "|" + config;
		final List<double[][]> cached = LOCAL_OUTLINES.get(key);
		if (cached != null) {
			// Once an outline is cached it is kept for the life of the process, because the cache
			// is static and never cleared.
			return cached;
		}
		final double[][] vertices;
		final int[][] triangles;
		try {
			final Pair<double[][], int[][]> mesh = libraryService.getMesh(libraryId, device);
			if (mesh == null || mesh.getValue1() == null || (vertices = mesh.getValue1()) == null
					|| mesh.getValue2() == null || (triangles = mesh.getValue2()) == null || vertices.length == 0) {
				return null;
			}
		} catch (final RuntimeException e) {
			// Missing mesh - the caller falls back to the placed wireframe.
			LOGGER.debug("No mesh for {} / {}: {}", libraryId, device.getLibraryId(), e.getMessage());
			return null;
		}
		// Side-on view of the local mesh: keep x and z.
		final double[][] xy = new double[vertices.length][];
		for (int i = 0; i < vertices.length; i++) {
			// Local Y is dropped, which is only valid for the side-on devices that SideOnMap
			// accepts.
			xy[i] = new double[] { vertices[i][0], vertices[i][2] };
		}
		final List<double[][]> loops = MeshOutline.outerLoops(xy, triangles);
		// Concurrent callers may each build the same outline; the last put wins, and the results
		// are the same.
		LOCAL_OUTLINES.put(key, loops);
		return loops;
	}

	/**
	 * Maps a device's local side-on (x, z) coordinates into the slice frame: the projected local origin
	 * plus the projected local X and Z axes.
	 */
	private record SideOnMap(Position2D o, Position2D ex, Position2D ez) {

		/**
		 * The device's map, or null when it has no position or its local Y axis projects to a visible
		 * span, i.e. it is not seen side-on.
		 */
		static SideOnMap of(final Connectable device, final Point origin, final double turnDegrees) {
			final RealMatrix matrix = device.getAbsolutePositionMatrix();
			if (matrix == null) {
				return null;
			}
			final Position2D o = projectLocal(matrix, 0, 0, 0, origin, turnDegrees);
			final Position2D ey = projectLocal(matrix, 0, 1, 0, origin, turnDegrees);
			// A unit step along local Y must move less than 1e-6 in both slice X and Z; otherwise
			// the device's depth axis shows in the drawing.
			if (Math.abs(ey.getX() - o.getX()) >= SIDE_ON_TOLERANCE
					|| Math.abs(ey.getZ() - o.getZ()) >= SIDE_ON_TOLERANCE) {
				return null;
			}
			return new SideOnMap(o,
					projectLocal(matrix, 1, 0, 0, origin, turnDegrees),
					projectLocal(matrix, 0, 0, 1, origin, turnDegrees));
		}

		Position2D place(final double localX, final double localZ) {
			return new Position2D(o.getX() + directionX(localX, localZ), o.getZ() + directionZ(localX, localZ));
		}

		double directionX(final double dx, final double dz) {
			// The projected axis vectors minus the origin give a linear map. Example: ex - o = (1,
			// 0) and ez - o = (0, 1) leave (dx, dz) unchanged.
			return dx * (ex.getX() - o.getX()) + dz * (ez.getX() - o.getX());
		}

		double directionZ(final double dx, final double dz) {
			return dx * (ex.getZ() - o.getZ()) + dz * (ez.getZ() - o.getZ());
		}

		private static Position2D projectLocal(final RealMatrix matrix, final double lx, final double ly,
		                                       final double lz, final Point origin, final double turnDegrees) {
			final Point world = GeoMath.multiply(matrix, new Point(lx, ly, lz));
			return CoordinateProjection.projectToSlice(world.getX(), world.getY(), world.getZ(),
					origin.getX(), origin.getY(), origin.getZ(), turnDegrees);
		}
	}

	/**
	 * Projects one wireframe's vertices side-on and appends its edges.
	 *
	 * @return the projected vertices, or an empty list when the model isn't located/loadable
	 */
	private List<Position2D> projectWireframe(final String libraryId, final Connectable mesh,
	                                          final Point origin, final double turnDegrees,
	                                          final List<LineSegment2D> lineSink) {
		final List<Position2D> points = new ArrayList<>();
		final RealMatrix matrix = mesh.getAbsolutePositionMatrix();
		if (matrix == null) {
			return points;
		}
		final Pair<double[][], int[][]> wireframe;
		try {
			wireframe = libraryService.getWireframe(libraryId, mesh);
			// Edges are optional, but without vertices there is nothing to project.
			if (wireframe == null || wireframe.getValue1() == null || wireframe.getValue1().length == 0) {
				return points;
			}
		} catch (final RuntimeException e) {
			// Missing/unloadable wireframe data: the part just isn't drawn.
			LOGGER.debug("No wireframe for {} / {}: {}", libraryId, mesh.getLibraryId(), e.getMessage());
			return points;
		}

		final double[][] world = GeoMath.transformVertices(wireframe.getValue1(), matrix);
		for (final double[] w : world) {
			points.add(CoordinateProjection.projectToSlice(w[0], w[1], w[2], origin.getX(), origin.getY(), origin.getZ(), turnDegrees));
		}

		final int[][] edges = wireframe.getValue2();
		if (edges != null) {
			for (final int[] edge : edges) {
				if (edge.length < 2) {
					continue;
				}
				final int a = edge[0] - 1;
				final int b = edge[1] - 1;
				// Edges pointing outside the vertex list are skipped silently rather than
				// throwing.
				if (a >= 0 && b >= 0 && a < points.size() && b < points.size()) {
					lineSink.add(new LineSegment2D(points.get(a), points.get(b)));
				}
			}
		}
		return points;
	}

	/**
	 * Projects each of the frame's pick points, flags the selected one for one-point lifts, and records
	 * it for drawing; the positions are returned for the extent.
	 * @param holeCentres slice-frame pick-hole centres; where present, a pick point is placed at its
	 *                    hole centre instead of its projected position
	 */
	private List<Position2D> collectPinPoints(final String libraryId, final SingleFrame frame, final Point origin,
	                                          final double turnDegrees, final boolean usedOnly,
	                                          final double[][] holeCentres,
	                                          final List<SectionData.PinPoint2D> pinSink) {
		final List<Position2D> points = new ArrayList<>();
		final RealMatrix matrix = frame.getAbsolutePositionMatrix();
		if (matrix == null) {
			return points;
		}
		final List<Point> local;
		try {
			local = libraryService.getFramePickPoints(libraryId, frame.getLibraryId());
		} catch (final RuntimeException e) {
			LOGGER.debug("No pick points for {} / {}: {}", libraryId, frame.getLibraryId(), e.getMessage());
			return points;
		}
		// The pick point used for one-point hoisting, or null when the lift isn't one-point.
		final Integer selected = usedOnly ? frame.getPickPointIndex() : null;
		for (int i = 0; i < local.size(); i++) {
			// Ground a pick point to its hole centre when one was found; fall back to the raw position.
			final Point world = GeoMath.multiply(matrix, local.get(i));
			// Hole centres are matched to pick points by index, and a missing or null centre falls
			// back to the projected point.
			final Position2D ground = holeCentres != null && i < holeCentres.length && holeCentres[i] != null
					? new Position2D(holeCentres[i][0], holeCentres[i][1])
					: project(world, origin, turnDegrees);
			final String name = pickPointName(libraryId, frame.getLibraryId(), i);
			pinSink.add(new SectionData.PinPoint2D(ground, name, selected != null && selected == i));
			points.add(ground);
		}
		return points;
	}

	private String pickPointName(final String libraryId, final String frameId, final int pickIndex) {
		try {
			return libraryService.getPickPointDisplayName(libraryId, frameId, pickIndex);
		} catch (final RuntimeException e) {
			// The fallback name is the 1-based index, so the first pick point is shown as "1".
			return String.valueOf(pickIndex + 1);
		}
	}

	private Position2D project(final Point world, final Point origin, final double turnDegrees) {
		return CoordinateProjection.projectToSlice(world.getX(), world.getY(), world.getZ(),
				origin.getX(), origin.getY(), origin.getZ(), turnDegrees);
	}

	/** The centre of a cabinet's projected footprint - approximated by its points' bounding centre. */
	private static Position2D centreOf(final List<Position2D> points) {
		double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
		for (final Position2D p : points) {
			minX = Math.min(minX, p.getX());
			maxX = Math.max(maxX, p.getX());
			minZ = Math.min(minZ, p.getZ());
			maxZ = Math.max(maxZ, p.getZ());
		}
		// With an empty list this would give NaN, but the only caller never passes an empty list.
		return new Position2D((minX + maxX) / 2, (minZ + maxZ) / 2);
	}

	private static SectionData.Bounds2D boundsOf(final List<Position2D> points) {
		double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
		for (final Position2D p : points) {
			minX = Math.min(minX, p.getX());
			maxX = Math.max(maxX, p.getX());
			minZ = Math.min(minZ, p.getZ());
			maxZ = Math.max(maxZ, p.getZ());
		}
		return new SectionData.Bounds2D(minX, maxX, minZ, maxZ);
	}

}
