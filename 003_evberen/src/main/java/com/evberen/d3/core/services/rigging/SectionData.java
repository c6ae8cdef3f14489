package com.evberen.d3.core.services.rigging;

import com.evberen.d3.model.project.venue.slice.d4.LineSegment2D;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;

import java.util.List;

/**
 * A rigging section in the slice frame: a side view of one setup's cabinets, external frames and
 * pick points, plus where the hang (top) and bottom anchors sit.
 *
 * @param cabEdges       side-on cabinet line segments
 * @param frameEdges     side-on frame line segments
 * @param pinPoints      the external frames' pick points, each with a selected flag
 * @param boxLabels      one per drawn cabinet: its box number and projected centre
 * @param bounds         the bounding extent of the drawn points, for framing the view
 * @param hangPoint      where the hanging (top) end sits
 * @param bottomPoint    where the bottom end sits
 * @param trimHeight     the hang point's height above the floor
 * @param bottomHeight   the bottom anchor's height above the floor
 * @param frameAngle     the frame's tilt in degrees
 * @param bottomEdgeAngle the bottom edge angle in degrees
 * @param outlineDrawing true when cabinets and frames are drawn as outlines plus hole rings instead of
 *                       wireframe edges
 */
public record SectionData(
    List<LineSegment2D> cabEdges,
    List<LineSegment2D> frameEdges,
    List<PinPoint2D> pinPoints,
    List<BoxLabel> boxLabels,
    Bounds2D bounds,
    Position2D hangPoint,
    Position2D bottomPoint,
    double trimHeight,
    double bottomHeight,
    double frameAngle,
    double bottomEdgeAngle,
    boolean outlineDrawing
) {

    /**
     * Selected marks the frame's pick point used for a one-point lift; it is false for every other
     * lift type.
     */
    public record PinPoint2D(Position2D position, String name, boolean selected) {}

    /**
     * The position is the centre of the bounding box of the cabinet's projected points, not a true
     * centroid.
     */
    public record BoxLabel(Position2D position, int boxNumber) {}

    /**
     * X is horizontal in the slice and Z is vertical; the bounds cover the cabinet, frame and pin
     * points gathered for the drawing.
     */
    public record Bounds2D(double minX, double maxX, double minZ, double maxZ) {
        /**
         * Width and height are zero when the extent is a single point; they are never negative for
         * bounds built from points.
         */
        public double width() { return maxX - minX; }
        public double height() { return maxZ - minZ; }
    }
}
