package com.evberen.d3.ui.base.services.slice;

import com.evberen.common.model.base.vector.Vector3D;
import com.evberen.common.speaker.library.xsd.speaker.AnglesType;
import com.evberen.common.speaker.library.xsd.speaker.ConnectorType;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.base.Point3d;
import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.utils.wrappers.ProjectWrapper;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.model.slice.Segment;
import com.evberen.d3.ui.base.model.slice.Slice;
import com.evberen.d3.ui.base.model.slice.ZoneSegment;
import com.evberen.d3.ui.base.utils.Fx2ModelUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.transform.Rotate;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for slice services: subclasses build the 3D slice, and this class maps between the speaker
 * plane and world space and writes the D2 CSV export.
 */
public abstract class SliceService
{
	private static final Logger LOGGER = LoggerFactory.getLogger(SliceService.class);

	protected enum Direction
	{
		FROM_RHS,
		FROM_LHS,
	}

	@Inject private CoverageService coverageService;
	@Inject private ProjectService projectService;
	@Inject private DeviceLibraryService libraryService;

	public abstract Slice compute3DSlice(SpeakerSetup setup);

	/**
	 * Takes a 2D coords (in the slice-plane of the speaker/array) and returns a 3D coordinate in the
	 * same rotation as the speaker/array. Useful to obtain a 3D coord from the mouse
	 * position on the plane of the slice
	 */
	public Point3D convertFromSpeakerPlaneCoords(SpeakerSetup setup, Point2D point2D)
	{
        //the 2D X axis runs along the direction the speaker is facing
        Vector3D speakerDirectionVector = getSpeakerDirectionVector(setup); //in 3D coords

	    //the 2D Y axis maps onto the 3D Z axis
	    Vector3D zAxis = new Vector3D(0.0, 0.0, 1.0);

	    // A 2D point (x, y) becomes x units along the horizontal aim plus y units up; e.g. turn 0
	    // and (2, 1) gives an offset of (2, 0, 1).
	    Vector3D offsetVector = speakerDirectionVector.multiply(point2D.getX()).add(zAxis.multiply(point2D.getY()));

	    //use speaker 3D position to offset it from 0,0,0
	    Point setupPos = setup.getPosition();
        Point3D point3D = new Point3D(setupPos.getX() + offsetVector.getX(), setupPos.getY() + offsetVector.getY(), setupPos.getZ() + offsetVector.getZ());

		LOGGER.trace("Determined 3D coords to be {} from 2D coords {} on speaker plane", point3D, point2D);

		return point3D;
	}

	/**
	 * Takes a 3D coords and returns 2D coords (in the slice-plane of the speaker/array). Useful to obtain a 2D coord from a 3D position.
	 */
	public Point2D convertToSpeakerPlaneCoords(SpeakerSetup setup, Point3D point3D)
	{
		// The direction is horizontal (z = 0) and unit length, so its cross product with Z is also
		// unit length, and the normalize call guards against rounding.
		Vector3D speakerDirectionVector = getSpeakerDirectionVector(setup);
		Vector3D zAxis = new Vector3D(0.0, 0.0, 1.0);

		// Compute the plane's normal vector (perpendicular to speaker direction)
		// The 2D plane is defined by: [speakerDirectionVector, zAxis]
		Vector3D planeNormal = speakerDirectionVector.crossProduct(zAxis).normalize();

		// Get the vector from array position to the 3D point
		Point setupPos = setup.getPosition();
		// The offset is measured from the setup position, so a point at the array itself maps to
		// (0, 0).
		Vector3D vecFromArrayToPoint = new Vector3D(
				point3D.getX() - setupPos.getX(),
				point3D.getY() - setupPos.getY(),
				point3D.getZ() - setupPos.getZ()
		);

		// Project the vector onto the plane (remove the component perpendicular to the plane)
		double dotWithNormal = vecFromArrayToPoint.dotProduct(planeNormal);
		Vector3D projectedOnPlane = vecFromArrayToPoint.subtract(
				planeNormal.multiply(dotWithNormal)
		);

		// Distance along the speaker direction from the array position
		double alongSpeaker = projectedOnPlane.dotProduct(speakerDirectionVector);
		// Z coordinate is a simple linear offset from array position
		double alongZ = point3D.getZ() - setupPos.getZ();

		// The vertical coordinate is the raw Z difference; the plane holds Z as its second axis,
		// so projection leaves it unchanged.
		Point2D point2D = new Point2D(alongSpeaker, alongZ);

		LOGGER.trace("Determined 2D coords on speaker plane to be {} from 3D coords {}", point2D, point3D);

		return point2D;
	}

	/**
	 * Returns a unit vector in the XY plane only; tilt is ignored, so the slice plane is always
	 * vertical.
	 */
	private Vector3D getSpeakerDirectionVector(SpeakerSetup setup)
	{
		double turnAngle = setup.getTurn();

		//the rotation needs to be in model co-ords, so turning "clockwise" on the screen 
		//is decreasing the model coordinate rotation. Hence "-". 
		double turnRad = Math.toRadians(-turnAngle);
        //direction vector of the speaker array, in 3D coords
        return new Vector3D(Math.cos(turnRad), Math.sin(turnRad), 0).normalize();
	}

	/**
	 * Clips segments to the x of section-plane vertex 3, which must exist; segments wholly left of
	 * it are dropped and crossing ones are cut at that x.
	 */
	protected void trimToSectionPlane(List<Segment> segments, List<Point3D> sectionPlane2D)
	{
		//Now loop through the vertices, check if they're on the left or right of the section plane. Delete if not inside the plane
		double xToTrim = sectionPlane2D.get(3).getX();

		// Iterates over a copy because matching segments are removed from the list inside the
		// loop.
		for(Segment segment : new ArrayList<>(segments))
		{
			Point3D start = segment.getStart();
			Point3D end = segment.getEnd();
			// Strict comparisons mean an endpoint lying exactly on the cut line is never clipped,
			// and a vertical segment never reaches the slope division below.
			if( (start.getX()>xToTrim && end.getX()< xToTrim) || (start.getX()< xToTrim && end.getX()> xToTrim))
			{
	            // Line through both ends, z = m*x + b; e.g. (0,0) to (4,2) cut at x=2 gives z=1.
	            double m = (end.getZ() - start.getZ())/(end.getX() - start.getX());
	            double b = start.getZ() - (m*start.getX());

	            double resZ = m*xToTrim + b;

	            if ((start.getX() < xToTrim) && (end.getX() > xToTrim))
	            {
	                Point3D left = new Point3D(xToTrim, start.getY(), resZ);
	                segment.setStart(left);
					LOGGER.trace("  Setting {} {} start to {}", segment.getZone(), segment, left);
	            }
	            else
	            {
	            	Point3D right = new Point3D(xToTrim, end.getY(), resZ);
	            	segment.setEnd(right);
					LOGGER.trace("  Setting {} {} end to {}", segment.getZone(), segment, right);
	            }
	        }
	        else if (start.getX() < xToTrim && end.getX() < xToTrim)
	        {
				// Segments lying wholly to the right, or touching the cut line, are kept
				// unchanged.
				segments.remove(segment);
	   			LOGGER.trace("  Removed {} {} fron List", segment.getZone(), segment);
	        }
		}
	}

	/**
	 * Closes the trimmed profile with vertical edges at the far left and far right and a top edge
	 * at the highest Z found.
	 */
	protected void addSectionPlaneSegments(List<Segment> segments2D, List<Point3D> sectionPlane2D, double setupYPos)
	{
		// need to close off shape and add in portion that shows sectional
		// i.e. at left and right side of the plan

		double sectionPlaneLeftX = sectionPlane2D.get(3).getX();
		double sectionPlaneTopZ = sectionPlane2D.get(3).getZ();
		// Double.MIN_VALUE is the smallest positive double, not the most negative, so these
		// starting values only lose to positive coordinates.
		double leftX = Double.MAX_VALUE, leftZ=Double.MIN_VALUE;
		double rightX = Double.MIN_VALUE, rightZ=Double.MIN_VALUE;

		//need to find rightmost "exposed" segment, once trimmed
		//find extremes of list of vertices
		for(Segment segment : segments2D)
		{
			int i=0;
			for (Point3D point : segment.getStartAndEnd())
			{
				if (point.getX()<leftX)
				{
					//then it's on the left
					leftX= point.getX();
					leftZ = point.getZ();
					LOGGER.trace("  Checking {} {}: Setting leftX to {} and leftZ to {} from {} point", segment.getZone(), segment, leftX, leftZ, segment, (i==0?"start":"end"));
				}
				if (point.getX()>rightX)
				{
					rightX = point.getX();
					rightZ = point.getZ();
					LOGGER.trace("  Checking {} {}: Setting rightX to {} and rightZ to {} from {} point", segment.getZone(), segment, rightX, rightZ, segment, (i==0?"start":"end"));
				}
				// Where several points share the extreme x, the highest Z is kept for that side.
				if(point.getX()==leftX && point.getZ()>leftZ)
				{
					leftZ = point.getZ();
					LOGGER.trace("  Checking {} {}: Setting leftZ to {} from {} point", segment.getZone(), segment, leftZ, segment, (i==0?"start":"end"));
				}
				if(point.getX()==rightX && point.getZ()>rightZ)
				{
					rightZ = point.getZ();
					LOGGER.trace("  Checking {} {}: Setting rightZ to {} from {} point", segment.getZone(), segment, rightZ, segment, (i==0?"start":"end"));
				}
				i++;
			}
		}

		//close off shape
		double maxZ = Math.max(Math.max(leftZ, rightZ), sectionPlaneTopZ);

		Point3D leftBot = new Point3D(sectionPlaneLeftX, setupYPos, leftZ);
		Point3D leftTop = new Point3D(sectionPlaneLeftX, setupYPos, maxZ);

		// The right edge starts at rightZ and runs up to the top.
		Point3D rightBot = new Point3D(rightX, setupYPos, rightZ);
		Point3D rightTop = new Point3D(rightX, setupYPos, maxZ);

		// A side edge is added only when the section plane top is above that side's extreme point.
		if(sectionPlaneTopZ>leftZ)
		{
			Segment leftSegm = new Segment(leftBot, leftTop);
			segments2D.add(leftSegm);
			LOGGER.trace("  Added new {} at far left to segments2D", leftSegm);
		}
		if(sectionPlaneTopZ>rightZ)
		{
			Segment rightSegm = new Segment(rightBot, rightTop);
			segments2D.add(rightSegm);
			LOGGER.trace("  Added new {} at far right to segments2D", rightSegm);
		}

		// The top edge is always added, running right to left.
		Segment topSegm = new Segment(rightTop, leftTop);
		segments2D.add(topSegm);
		LOGGER.trace("  Added new {} at top to segments2D", topSegm);
    }

		/**
		 * D2 library expects .CSV files
		 * @param setup
		 */
    public void exportSlice2Csv(SpeakerSetup setup, File file)
    {
    	// When the chosen name lacks the CSV extension it is appended rather than replaced, so
    	// "a.b" becomes "a.b.csv".
    	SpeakerSetupWrapper setupWrapper = new SpeakerSetupWrapper(setup);
    	File targetFile = file;

    	PersistenceFormat format = PersistenceFormat.CSV;
		if(!FilenameUtils.isExtension(file.getAbsolutePath(), format.getFileExtension()))
    	{
    		//rename user-entered file so that it has the CSV extension
    		//and it doesn't complain when including dots
    		targetFile = new File(targetFile.getAbsolutePath() + "." + format.getFileExtension());
    	}


    	// Zone segments refer to vertex indices, so they stay valid because vertices are copied in
    	// the same order.
    	Slice slice3D = this.compute3DSlice(setup);
		Slice slice2D = new Slice(setup);

    	slice2D.getZoneSegments().addAll(slice3D.getZoneSegments());
		//convert vertices to 2D in same forward-direction as the speakers (rotate them back)
    	//we use 3d since it may be tilted

		//invRotation is like "turning the clock back"
    	Rotate invRot = new Rotate(
    			setup.getTurn(),
    			setup.getPosition().getX(),
    			setup.getPosition().getY(),
    			setup.getPosition().getZ(),
    			Rotate.Z_AXIS
	    	);

    	//transform into 2D, speakers-facing-east coordinates
    	for (int i=0; i < slice3D.getVertices().size(); i++)
    	{
    		// Undoing the turn makes the array face +X; world Z becomes the second 2D coordinate.
    		Point3D v = (invRot.transform(Fx2ModelUtils.toPoint3D(slice3D.getVertices().get(i))));
    		slice2D.getVertices().add(new Point3d(v.getX(), v.getZ(), 0)); //the Y axis is not needed anymore
    	}

		//arrayPosition is dependent on rotation, so we need to transform it too
    	Point3D setupPos = invRot.transform(Fx2ModelUtils.toPoint3D(setup.getPosition()));
		// The array position gets the same rotation so it stays consistent with the vertices.
		slice2D.setArrayPos(new Point3d(setupPos.getX(), setupPos.getZ(), 0));

		// This renumbers the vertices, so segment indices are only meaningful after this call.
		convertToD2Format(slice2D);

		// Build a CSV file with rows for name, array type, position and aim, number of boxes,
		// pin positions, the segments of each zone, audience offsets and the shell vertices

    	final StringBuilder bld = new StringBuilder();
    	final String separator = ",";

    	bld.append("Name").append(separator);
    	ProjectWrapper projectSetup = new ProjectWrapper(this.projectService.getProject());
    	bld.append(setup.getName()).append(System.lineSeparator());


    	bld.append("Array Type").append(separator);
    	bld.append(setup.getLibraryId()).append(System.lineSeparator());

    	bld.append("Array Pos").append(separator);
    	bld.append(slice2D.getArrayPos().getX()).append(separator)
    	   .append(slice2D.getArrayPos().getY()).append(System.lineSeparator());

    	bld.append("Array Aim").append(separator);
    	bld.append(setup.getTilt()).append(System.lineSeparator());

    	List<AbstractSpeaker> boxes = setupWrapper.getSpeakerFlatList();
    	bld.append("Num Boxes").append(separator);
    	bld.append(boxes.size()).append(System.lineSeparator());
    	bld.append("Pin Positions").append(separator);
		// One entry per adjacent box pair; pairs with no connector add nothing, not even a
		// separator.
		for (int i = 1; i<boxes.size(); i++)
    	{
    		// The box hangs on the connectible before it, which is a transition frame between box types
    		ConnectorType conn = this.libraryService.findConnector(setup.getLibraryId(), setupWrapper.findPreviousConnectible(boxes.get(i)).getLibraryId(), boxes.get(i).getLibraryId());
    		if(conn!=null)
    		{
    			double boxAngle = ((Cabinet)boxes.get(i)).getTiltAngle();
				// Exact double equality: the box tilt must match a library angle exactly, or "NA"
				// is written.
				Optional<AnglesType.Angle> angle = conn.getAngles().getAngle().stream().filter(ang->ang.getReal().doubleValue()==boxAngle).findFirst();
				if(angle.isPresent())
				{
					// The pin number is the angle's position in the connector's angle list.
					int pin = conn.getAngles().getAngle().indexOf(angle.get());
					bld.append(pin);
				}
				else
				{
					bld.append("NA");
				}
				if(i<boxes.size()-1)
				{
					bld.append(separator);
				}
    		}
    	}
		//new Row
		bld.append(System.lineSeparator());

		//Zones
		exportSliceSegments(bld, slice2D, Coverage.Zone.AUDIENCE, separator);
		exportSliceSegments(bld, slice2D, Coverage.Zone.AVOID, separator);
		exportSliceSegments(bld, slice2D, Coverage.Zone.HARD_AVOID, separator);
		exportAudienceHeights(bld, slice2D, separator);

		//Shell
		bld.append("Shell Vertices").append(System.lineSeparator());
		for (int i=0; i < slice2D.getVertices().size(); i++)
    	{
    		Point3d point2D = slice2D.getVertices().get(i);
    		bld.append(point2D.getX()).append(separator).append(point2D.getY());
    		bld.append(System.lineSeparator());
    	}

		try
		{
			// The trim drops the trailing line separator. Write failures are only logged, and the
			// caller is not told.
			Files.write(targetFile.toPath(), bld.toString().trim().getBytes());
		}
		catch (IOException e)
		{
			LOGGER.error("Error exporting slice to " + targetFile.toPath(), e);
		}

    }

	private void exportSliceSegments(StringBuilder bld, Slice slice, Coverage.Zone zone, String separator)
	{
		final List<ZoneSegment> segments = slice.getZoneSegments(zone);
		// Flattens each segment into its start and end indices; a zone with no segments writes "0"
		// instead.
		String indices = segments.stream().flatMap(segm -> Arrays.stream(new Integer[]{segm.getStartIndex(), segm.getEndIndex()})).map(index->index.toString()).collect(Collectors.joining(separator));
		bld.append(zone.getName() + " Segments" + System.lineSeparator());
		if(!indices.isBlank())
		{
			bld.append(indices);
		}
		else
		{
			bld.append("0");
		}
		bld.append(System.lineSeparator());
	}

	/**
	 * This converts our generic 3D slice vertices and segments into 2D vertices and segments for exporting to D2
	 * NOTE: These slices modify the original passed-in slice's shell object
	 *
	 * 1) define a minX (min X over audience vertices) and minY (min Y over rear-most, left-most vertex)
	 * 2) define the left-most vertex index
	 * this is treated as "bottom-left" of the shape
	 * 3) walk the list from that vertex around counter clockwise to left-most rear-most, then clockwise right-most etc (e.g. 0,0, 0,max in D2)
	 * also makes each coord relative to 0,0
	 * 4) update all segments's indices based on the new list
	 *
	 * @param slice
	 */
	private void convertToD2Format(Slice slice)
	{
		double minAudienceX=Double.MAX_VALUE;

		for(ZoneSegment segment: slice.getZoneSegments())
		{
			if (segment.getZone()==Coverage.Zone.AUDIENCE)
			{
				// Indices are inclusive on both ends, so every audience vertex counts toward
				// minAudienceX.
				for (int i=segment.getStartIndex();i<=segment.getEndIndex();i++)
				{
					Point3d point = slice.getVertices().get(i);
					if(point.getX()<minAudienceX)
					{
						minAudienceX = point.getX();
					}
				}
			}
		}

		int originIndex=0;
		double minX=minAudienceX, minY=Double.MAX_VALUE;
		//now, we find the left-most vertex in behind the minX, which is the "bottom-left" of the shape's origin (i.e. ceiling)
		for (int i=0; i<slice.getVertices().size(); i++)
		{
			Point3d v = slice.getVertices().get(i);
			// The origin search looks only at vertices at or left of the leftmost audience x; the
			// later X test may still move it further left at an equal or lower Y.
			if(v.getY() < minY && v.getX() <= minAudienceX)
			{
				minY=v.getY();
				originIndex=i;
			}
			if(v.getX() < minX && v.getY() <= minY)
			{
				minX=v.getX();
				originIndex=i;
			}
		}

		// A copy is taken because the vertices are shifted in place below and the origin must stay
		// fixed.
		final Point3d origin = new Point3d(slice.getVertices().get(originIndex));

		Point3d p = slice.getArrayPos();
		slice.setArrayPos(new Point3d(p.getX()-origin.getX(), p.getY()-origin.getY(), 0));

		for (Point3d point : slice.getVertices())
		{
			point.setX(point.getX()-origin.getX());
			point.setY(point.getY()-origin.getY());
		}

		//Now, vertices are counter-clockwise starting at the left-most rear-most
		//but, we need to reverse this path to get clockwise ordering as expected by D2
		//ccFromOrigin starts at originIndex and walks back to index 0,
		//then continues from the last vertex down to originIndex+1
		List<Point3d> ccFromOrigin = new ArrayList<>(slice.getVertices().size());
		Map<Integer, Integer> indicesRemap = new HashMap<>();
		int j = 0;

		//Add counter-clockwise (left-most rear to enclosed "top" - far-right) verts first
		for (int i=originIndex; i>=0; i--)
		{
			Point3d v = slice.getVertices().get(i);
			ccFromOrigin.add(new Point3d(v.getX(), v.getY(), 0));
			// New indices are 1-based: the origin becomes 1, then the vertices before it in
			// reverse order.
			indicesRemap.put(i, (++j));
		}

		//now, iterate the rest of the list from RHS to LHS (going left) i.e. clockwise (from "far-left" i.e. enclosed "bottom" - far-RHS)
		for (int i=slice.getVertices().size()-1; i>originIndex; i--)
		{
			Point3d v = slice.getVertices().get(i);
			ccFromOrigin.add(new Point3d(v.getX(), v.getY(), 0));
			indicesRemap.put(i, (++j));
		}

		//now, go through each segment, create new ones and remap indices
		//note, start and end are swapped since they are traversed in a clockwise direction
		List<ZoneSegment> d2Segments = new LinkedList<>();
		for(ZoneSegment segment : slice.getZoneSegments())
		{
			// indicesRemap covers every old index, so each lookup succeeds; start and end swap
			// because the walk direction is reversed.
			ZoneSegment d2Segment = new ZoneSegment(indicesRemap.get(segment.getEndIndex()), indicesRemap.get(segment.getStartIndex()), segment.getFace(), segment.getZone());
			d2Segments.add(d2Segment);
		}

		//order for safety
		d2Segments.sort(new Comparator<ZoneSegment>() {
		    @Override
		    public int compare(ZoneSegment s1, ZoneSegment s2)
		    {
		        return Integer.compare(s1.getStartIndex(), s2.getStartIndex());
		    }
		});

		slice.getVertices().clear();
		slice.getVertices().addAll(ccFromOrigin);
		slice.getZoneSegments().clear();
		slice.getZoneSegments().addAll(d2Segments);
	}

	private void exportAudienceHeights(StringBuilder bld, Slice slice, String separator)
	{
		List<ZoneSegment> audSegments = slice.getZoneSegments(Coverage.Zone.AUDIENCE);
		String heights = audSegments.stream().map(segm -> String.valueOf(this.coverageService.getAudienceHeight(segm.getFace()))).collect(Collectors.joining(separator));
    	bld.append("Audience Offset" + System.lineSeparator());
    	bld.append(heights);
		bld.append(System.lineSeparator());
	}
}
