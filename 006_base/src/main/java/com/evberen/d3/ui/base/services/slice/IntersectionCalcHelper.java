/*
 * Slices the venue shell with a plane through a speaker setup and turns the cut into line
 * segments, each tagged with its face and that face's coverage zone. The plane's normal lies in
 * the XY plane. computeVenueFaceIntersections builds the plane once. For each qualifying face it
 * gathers the points where the outer loop and the hole loops meet the plane, deduplicates them,
 * sorts them along one axis and pairs them into segments. The segment list is shared by all faces,
 * so a segment already produced by an earlier face is not added again. A single EPSILON governs
 * side tests, parallel tests and point equality.
 */
package com.evberen.d3.ui.base.services.slice;

import com.evberen.common.utils.math.MathUtils;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Hole;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.scene.groups.FaceObject;
import com.evberen.d3.ui.base.model.slice.Segment;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.services.utils.LookupCachesUIService;
import com.evberen.d3.ui.base.utils.Fx2ModelUtils;

import eu.mihosoft.jcsg.playground.Main;
import eu.mihosoft.vvecmath.Plane;
import eu.mihosoft.vvecmath.Vector3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntersectionCalcHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntersectionCalcHelper.class);

    /**
     * Shared tolerance for the plane side test, the on/parallel test in computePlaneIntersection
     * and the per-coordinate equality checks, so changing it shifts all three at once.
     */
    private static final double EPSILON = 0.00000001;

    /**
     * Both services are field-injected. An instance built with new leaves them null, so
     * computeVenueFaceIntersections would fail, while createCuttingPlane and
     * computeEdgeIntersection still work.
     */
    @Inject protected LookupCachesUIService lookupCachesUIService;
    @Inject private CoverageService coverageService;

    /**
     * Segments follow the cache's face order, and within a face they follow the sort order. With
     * skipHiddenFaces false, invisible faces are sliced too. A face yielding fewer than two points
     * adds nothing.
     */
    public List<Segment> computeVenueFaceIntersections(SpeakerSetup setup, boolean skipHiddenFaces) {
        List<Segment> intersections = new LinkedList<>();
        Plane cutPlane = createCuttingPlane(setup);
        ObjectsLookupCache venueCache = lookupCachesUIService.findCache(Object3DGroup.VENUE_SHELL);
        for (Node node: venueCache.getAllObjects()) {
            if (node instanceof FaceObject faceObject) {
                if (skipHiddenFaces && !faceObject.isVisible()) {
                    continue;
                }
                Coverage.Zone zone = coverageService.getFaceZone(faceObject.getModelObject());
                if (zone == null) {
                    continue; // faces without a coverage zone are not candidates
                }
                LOGGER.trace("  Computing Face Intersections for {}...", faceObject.getModelObject());
                List<Vector3d> intersectionPoints = computeFaceIntersections(cutPlane, faceObject.getModelObject());
                LOGGER.trace("  Intersection Points from computing Face Intersections for {} = {}", faceObject.getModelObject(), intersectionPoints);
                // The running list is passed in so the duplicate check also sees segments from all
                // earlier faces.
                addOrderedSegments(intersections, intersectionPoints, faceObject.getModelObject(), zone);
            }
        }
        return intersections;
    }

    public Plane createCuttingPlane(SpeakerSetup setup) {
        // The plane passes through the setup position, with its normal derived from the setup's turn
        Rotate rt = new Rotate(90.0 - setup.getTurn(), setup.getPosition().getX(), setup.getPosition().getY(), setup.getPosition().getZ(), Rotate.Z_AXIS);
        Translate tr = new Translate(setup.getPosition().getX() + 1, setup.getPosition().getY(), setup.getPosition().getZ());
        // The concatenation applies tr first, then rt. The origin moves to position + (1,0,0) and
        // is then rotated about the position around Z by 90 - turn degrees, which gives position +
        // (cos(90-turn), sin(90-turn), 0).
        Point3D src = rt.createConcatenation(tr).transform(0.0, 0.0, 0.0);
        // Subtracting the position leaves a unit direction whose Z is 0. For example, turn 0 gives
        // normal (0,1,0) and turn 90 gives (1,0,0).
        Point3D normalVector = src.subtract(Fx2ModelUtils.toPoint3D(setup.getPosition())).normalize();
        Vector3d pos = Vector3d.xyz(setup.getPosition().getX(), setup.getPosition().getY(), setup.getPosition().getZ());
        Vector3d normal = Vector3d.xyz(normalVector.getX(), normalVector.getY(), normalVector.getZ());
        return Plane.fromPointAndNormal(pos, normal);
    }

    /**
     * Hole points go into the same list as outer-loop points, so the later sort and pairing treat
     * them together, and a point found on two loops is kept once.
     */
    private List<Vector3d> computeFaceIntersections(Plane cutPlane, Face face) {
        List<Vector3d> intersectionPoints = new LinkedList<>();
        // Process face edges
        List<Vector3d> faceIntersections = computePolygonIntersections(cutPlane, face.getChildren());
        addUniquePoints(intersectionPoints, faceIntersections);
        // Process hole edges
        if (face.getHoles() != null) {
            for (Hole hole : face.getHoles()) {
                List<Vector3d> holeIntersections = computePolygonIntersections(cutPlane, hole.getChildren());
                addUniquePoints(intersectionPoints, holeIntersections);
            }
        }
        return intersectionPoints;
    }

    private List<Vector3d> computePolygonIntersections(Plane cutPlane, List<Vertex> vertices) {
        List<Vector3d> intersectionPoints = new ArrayList<>();
        List<eu.mihosoft.jcsg.Vertex> vertices3d = convertToJcsgVertices(vertices);
        int numVertices = vertices3d.size();
        LOGGER.trace(" - Computing Polygon Intersections for {} vertices {}... (vertices3d={})", numVertices, vertices, vertices3d);
        for (int i = 0; i < numVertices; i++) {
            eu.mihosoft.jcsg.Vertex v1 = vertices3d.get(i);
            // The modulo wraps the last vertex to the first, so the closing edge is tested too;
            // with a single vertex, the only edge joins it to itself.
            eu.mihosoft.jcsg.Vertex v2 = vertices3d.get((i + 1) % numVertices);
            int t1 = cutPlane.compare(v1.pos, EPSILON);
            int t2 = cutPlane.compare(v2.pos, EPSILON);
            LOGGER.trace("   - Results of cutPlane.compare with vertices {} & {} = t1={}, t2={}", i, (i + 1) % numVertices, t1, t2);
            // An edge is examined when its ends compare differently or when its first end compares
            // as 0; edges whose ends share the same nonzero result are skipped.
            if (t1 != t2 || t1 == 0) {
                LOGGER.trace("   - Computing Edge Intersection on cutPlane {} with v1={} & v2={}...", cutPlane, v1, v2);
                List<Vector3d> edgeIntersections = computeEdgeIntersection(cutPlane, v1, v2);
                // A vertex on the plane is reported by both edges that share it, and this keeps it
                // once.
                addUniquePoints(intersectionPoints, edgeIntersections);
                LOGGER.trace("   - Added edgeIntersections {} to intersectionPoints {}", edgeIntersections, intersectionPoints);
            }
        }
        LOGGER.trace(" - Returning intersectionPoints {}...", intersectionPoints);
        return intersectionPoints;
    }

    /**
     * ON and PARALLEL return both edge endpoints, while NON_PARALLEL returns the single computed
     * point in an immutable list.
     */
    public List<Vector3d> computeEdgeIntersection(Plane cutPlane, eu.mihosoft.jcsg.Vertex v1, eu.mihosoft.jcsg.Vertex v2) {
        Main.PlaneIntersection pI = computePlaneIntersection(cutPlane, v1.pos, v2.pos.minus(v1.pos), EPSILON);
        List<Vector3d> result = null;
        switch (pI.type) {
            case ON, PARALLEL:
                result = new ArrayList<>(2);
                result.add(Vector3d.xyz(v1.pos.getX(), v1.pos.getY(), v1.pos.getZ()));
                result.add(Vector3d.xyz(v2.pos.getX(), v2.pos.getY(), v2.pos.getZ()));
                break;
            case NON_PARALLEL:
                Vector3d intersectionPoint = pI.point.get();
                result = Collections.singletonList(intersectionPoint);
                break;
        }
        return result;
    }

    /**
     * Writes the plane as Ax+By+Cz+D=0, with D taken from the anchor, and the edge as point +
     * t*direction. Worked example: normal (0,1,0) and anchor at the origin give D=0; point
     * (2,-1,0) with direction (0,4,0) gives numerator -1, denominator 4, t=0.25 and the point
     * (2,0,0).
     */
    private Main.PlaneIntersection computePlaneIntersection(Plane plane, Vector3d point, Vector3d direction, double tolerance) {
        Vector3d normal = plane.getNormal();
        Vector3d planePoint = plane.getAnchor();

        double A = normal.x();
        double B = normal.y();
        double C = normal.z();
        double D = -(normal.x() * planePoint.x() + normal.y() * planePoint.y() + normal.z() * planePoint.z());

        double numerator = A * point.x() + B * point.y() + C * point.z() + D;
        double denominator = A * direction.x() + B * direction.y() + C * direction.z();

        // A direction nearly perpendicular to the normal, including a zero-length edge, gives ON
        // if the start point is also within tolerance of the plane, and PARALLEL with no point
        // otherwise.
        if (Math.abs(denominator) < tolerance) {
            if (Math.abs(numerator) < tolerance) {
                return new Main.PlaneIntersection(Main.PlaneIntersection.IntersectionType.ON, Optional.of(point));
            } else {
                return new Main.PlaneIntersection(Main.PlaneIntersection.IntersectionType.PARALLEL, Optional.empty());
            }
        } else {
            // t is not clamped to [0,1], so the point lies on the edge's line; it falls between
            // the ends when they are on opposite sides of the plane.
            double t = -numerator / denominator;
            Vector3d resultPoint = Vector3d.xyz(point.x() + t * direction.x(), point.y() + t * direction.y(), point.z() + t * direction.z());
            return new Main.PlaneIntersection(Main.PlaneIntersection.IntersectionType.NON_PARALLEL, Optional.of(resultPoint));
        }
    }

    /**
     * Pairs the sorted points as (0,1), (2,3) and so on; for example, four points give two
     * segments and leave the gap between points 1 and 2 uncovered. A pair that matches any segment
     * already in result, in either direction, is dropped.
     */
    private void addOrderedSegments(List<Segment> result, List<Vector3d> intersectionPoints, Face face, Coverage.Zone zone) {
        if (intersectionPoints.size() > 1) {
            sortIntersectionPoints(intersectionPoints);
            int numIntrPoints = intersectionPoints.size();
            // With an odd number of points the last, unpaired point is skipped.
            for (int i = 0; i + 1 < numIntrPoints; i += 2) {
                Vector3d v1 = intersectionPoints.get(i);
                Vector3d v2 = intersectionPoints.get(i + 1);
                var p1 = new javafx.geometry.Point3D(v1.getX(), v1.getY(), v1.getZ());
                var p2 = new javafx.geometry.Point3D(v2.getX(), v2.getY(), v2.getZ());
                if (!isDuplicateSegment(result, p1, p2)) {
                    result.add(new Segment(p1, p2, face, zone));
                }
            }
        }
    }

    /**
     * Chooses the axis of the largest component of the difference between the first two points,
     * taken before sorting; for example, a difference of (3,-5,1) sorts by Y. A tie for the
     * largest X or Y falls through to Z: (2,2,0) sorts by Z, and because List.sort is stable,
     * points with equal Z keep their insertion order.
     */
    private void sortIntersectionPoints(List<Vector3d> intersectionPoints) {
        Vector3d v1 = intersectionPoints.get(0);
        Vector3d v2 = intersectionPoints.get(1);
        Vector3d dir = v1.subtracted(v2);

        // Sort primarily by the dominant direction
        if (Math.abs(dir.getX()) > Math.abs(dir.getY()) && Math.abs(dir.getX()) > Math.abs(dir.getZ())) {
            intersectionPoints.sort(Comparator.comparingDouble(Vector3d::getX));
        } else if (Math.abs(dir.getY()) > Math.abs(dir.getX()) && Math.abs(dir.getY()) > Math.abs(dir.getZ())) {
            intersectionPoints.sort(Comparator.comparingDouble(Vector3d::getY));
        } else {
            intersectionPoints.sort(Comparator.comparingDouble(Vector3d::getZ));
        }
    }

    private List<eu.mihosoft.jcsg.Vertex> convertToJcsgVertices(List<Vertex> vertices) {
        List<eu.mihosoft.jcsg.Vertex> vertices3d = new ArrayList<>(vertices.size());
        for (Vertex v: vertices) {
            // Only the position is used downstream, so the vertex normal is left null.
            vertices3d.add( new eu.mihosoft.jcsg.Vertex(Vector3d.xyz(v.getX(), v.getY(), v.getZ()), null) );
        }
        return vertices3d;
    }

    private void addUniquePoints(List<Vector3d> destList, List<Vector3d> sourceList) {
        for (Vector3d newVertex : sourceList) {
            // Scans the whole destination list for each point, comparing per coordinate with
            // tolerance; of several near-equal points, the first one seen is kept.
            if (destList.stream().noneMatch(v -> areVectorsEqual(v, newVertex))) {
                destList.add(newVertex);
            }
        }
    }

    /**
     * Scans every segment gathered so far, so the cost grows with the size of the result.
     */
    private boolean isDuplicateSegment(List<Segment> segments, Point3D p1, Point3D p2) {
        return segments.stream().anyMatch(seg -> areSegmentsEqual(seg, p1, p2));
    }

    private boolean areSegmentsEqual(Segment s1, Point3D s2A, Point3D s2B) {
        // Order-insensitive, so (a,b) matches (b,a).
        return (arePointsEqual(s1.getStart(), s2A) && arePointsEqual(s1.getEnd(), s2B)) ||
                (arePointsEqual(s1.getStart(), s2B) && arePointsEqual(s1.getEnd(), s2A));
    }

    private boolean arePointsEqual(Point3D p1, Point3D p2) {
        // All three coordinates must agree within EPSILON; the tolerance applies per axis and is
        // not a distance.
        return MathUtils.areEqual(p1.getX(), p2.getX(), EPSILON) &&
                MathUtils.areEqual(p1.getY(), p2.getY(), EPSILON) &&
                MathUtils.areEqual(p1.getZ(), p2.getZ(), EPSILON);
    }

    private boolean areVectorsEqual(Vector3d v1, Vector3d v2) {
        // Vector3d counterpart of arePointsEqual, applied to the point lists before they become
        // Point3D segment ends.
        return MathUtils.areEqual(v1.getX(), v2.getX(), EPSILON) &&
                MathUtils.areEqual(v1.getY(), v2.getY(), EPSILON) &&
                MathUtils.areEqual(v1.getZ(), v2.getZ(), EPSILON);
    }

}
