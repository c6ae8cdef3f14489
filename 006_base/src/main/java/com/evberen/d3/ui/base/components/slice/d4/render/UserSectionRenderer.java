package com.evberen.d3.ui.base.components.slice.d4.render;

import com.evberen.d3.core.slice.domain.GeometryUtils;
import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.Node;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeLineCap;

/**
 * Renders the user section boundary as dashed line segments coloured by
 * coverage type, plus an overlay for the audience coverage extent.
 */
public class UserSectionRenderer extends AbstractSliceRenderer {

    /** Segment line width in screen pixels. */
    private static final double STROKE_WIDTH_PX = 3.0;

    /** Audience overlay line width in screen pixels. */
    private static final double AUDIENCE_STROKE_WIDTH_PX = 4.0;

    /** Stroke multiplier when a segment is highlighted. */
    private static final double HIGHLIGHT_MULTIPLIER = 2.0;

    /** Dash and gap length of segment lines. */
    private static final double DASH_LENGTH = 0.5;

    /** Index of the currently highlighted segment, or -1 if none. */
    private int highlightedSegmentIndex = -1;


    @Override
    public void render(D4SliceModel state, ReadOnlyDoubleProperty scaleFactor) {
        // Previous lines are removed first, so every call rebuilds the whole group from the model.
        clear();

        UserSection section = state.getUserSection();
        if (section == null || section.getSegmentCount() == 0) {
            return;
        }

        for (int i = 0; i < section.getSegmentCount(); i++) {
            Position2D start = section.getSegmentStart(i);
            Position2D end = section.getSegmentEnd(i);
            CoverageType coverage = section.getSegment(i).getCoverageType();

            // Model Z becomes the line's Y coordinate; widths are set later from the scale factor,
            // not here.
            Line line = new Line(start.getX(), start.getZ(), end.getX(), end.getZ());
            // Audience segments get the DONT_CARE colour here because their covered extent is
            // drawn separately by the audience overlay.
            line.setStroke(coverage == CoverageType.AUDIENCE
                    ? SliceColours.forCoverage(CoverageType.DONT_CARE)
                    : SliceColours.forCoverage(coverage));
            line.setStrokeLineCap(StrokeLineCap.ROUND);
            line.getStrokeDashArray().addAll(DASH_LENGTH, DASH_LENGTH);
            // This tag is how highlight and width updates find segment i, so it must match the
            // format built in applyHighlight and applyStrokeWidth.
            line.setUserData("segment:" + i);

            group.getChildren().add(line);
        }

        // Render overlay for audience coverage extent
        renderAudienceOverlay(state, section);

        // Installed last so the first width pass sees both segment and overlay lines.
        installScaleListener(scaleFactor);
    }

    @Override
    protected void applyScale(double sf) {
        applyStrokeWidth(sf);
    }

    /**
     * Draws overlay lines for the audience coverage extent along the
     * user section boundary between the start and stop snap points.
     *
     * <p>When start and stop are on the same segment, a single line is drawn
     * between them. Otherwise, partial lines are drawn from start to its
     * segment's end vertex, through any full intermediate segments, and from
     * stop's segment start vertex to the stop position.
     *
     * @param state   the current slice model state
     * @param section the user section boundary
     */
    private void renderAudienceOverlay(D4SliceModel state, UserSection section) {
        Position2D startPos = state.getStartCoverageExtentPosition();
        Position2D stopPos = state.getStopCoverageExtentPosition();
        if (startPos == null || stopPos == null) {
            return;
        }

        // Re-snap project positions to their nearest segment to get precise
        // segment index and snapped coordinates
        GeometryUtils.SnapResult startSnap = GeometryUtils.snapToNearestSegment(
                startPos.getX(), startPos.getZ(), section);
        GeometryUtils.SnapResult stopSnap = GeometryUtils.snapToNearestSegment(
                stopPos.getX(), stopPos.getZ(), section);

        // The stored extents are snapped again because the segment index is not kept with them.
        int startIdx = startSnap.segmentIndex();
        int stopIdx = stopSnap.segmentIndex();

        if (startIdx == stopIdx) {
            // Same segment: single line from start to stop
            addAudienceLine(startSnap.x(), startSnap.z(), stopSnap.x(), stopSnap.z());
        } else {
            // Partial from start to end of start segment
            Position2D segEnd = section.getSegmentEnd(startIdx);
            addAudienceLine(startSnap.x(), startSnap.z(), segEnd.getX(), segEnd.getZ());

            // Full segments between start and stop
            int segCount = section.getSegmentCount();
            // Indices wrap modulo the count, so the overlay may pass the last segment and continue
            // from segment 0 in the walk from start to stop.
            int idx = (startIdx + 1) % segCount;
            // Terminates because stopIdx differs from startIdx and lies within range, so the wrap
            // reaches it.
            while (idx != stopIdx) {
                Position2D s = section.getSegmentStart(idx);
                Position2D e = section.getSegmentEnd(idx);
                addAudienceLine(s.getX(), s.getZ(), e.getX(), e.getZ());
                idx = (idx + 1) % segCount;
            }

            // Partial from start of stop segment to stop
            Position2D segStart = section.getSegmentStart(stopIdx);
            addAudienceLine(segStart.getX(), segStart.getZ(), stopSnap.x(), stopSnap.z());
        }
    }

    /**
     * Adds a single audience overlay line.
     *
     * @param x1 start X
     * @param z1 start Z
     * @param x2 end X
     * @param z2 end Z
     */
    private void addAudienceLine(double x1, double z1, double x2, double z2) {
        Line line = new Line(x1, z1, x2, z2);
        line.setStroke(SliceColours.AUDIENCE_LINE);
        line.setStrokeLineCap(StrokeLineCap.ROUND);
        line.setUserData("audience-line");
        group.getChildren().add(line);
    }

    /**
     * Highlights a specific segment by increasing its stroke width.
     * The previously highlighted segment is reset to normal width.
     *
     * @param segmentIndex the index of the segment to highlight
     */
    public void highlightSegment(int segmentIndex) {
        // Clearing first restores the old segment's width before the new index is stored.
        clearSegmentHighlight();
        highlightedSegmentIndex = segmentIndex;
        applyHighlight();
    }

    /**
     * Clears any active segment highlight, restoring default stroke width.
     */
    public void clearSegmentHighlight() {
        if (highlightedSegmentIndex >= 0) {
            highlightedSegmentIndex = -1;
            if (currentScaleFactor != null) {
                applyStrokeWidth(currentScaleFactor.get());
            }
        }
    }

    // ---- Internal ----

    private void applyHighlight() {
        if (currentScaleFactor == null) {
            return;
        }
        String target = "segment:" + highlightedSegmentIndex;
        double sf = currentScaleFactor.get();
        // Widths are divided by the scale factor so strokes keep a fixed pixel width on screen; a
        // scale factor of 0 or less falls back to the raw pixel value.
        double highlightWidth = sf > 0
                ? (STROKE_WIDTH_PX * HIGHLIGHT_MULTIPLIER) / sf
                : STROKE_WIDTH_PX * HIGHLIGHT_MULTIPLIER;

        for (Node node : group.getChildren()) {
            // The cast assumes the group holds only Line nodes, as render adds nothing else.
            Line l = (Line) node;
            if (target.equals(l.getUserData())) {
                l.setStrokeWidth(highlightWidth);
                // Segment tags are unique per index, so the first match is the only one.
                break;
            }
        }
    }

    /**
     * Applies stroke widths to segment and audience overlay lines based on
     * the current scale factor and highlight state.
     *
     * @param sf the scale factor in screen px per model unit
     */
    private void applyStrokeWidth(double sf) {
        // Example: sf=10 gives segment width 0.3, audience width 0.4 and highlighted width 0.6 in
        // model units.
        double w = sf > 0 ? STROKE_WIDTH_PX / sf : STROKE_WIDTH_PX;
        double aw = sf > 0 ? AUDIENCE_STROKE_WIDTH_PX / sf : AUDIENCE_STROKE_WIDTH_PX;
        double hw = sf > 0 ? (STROKE_WIDTH_PX * HIGHLIGHT_MULTIPLIER) / sf : STROKE_WIDTH_PX * HIGHLIGHT_MULTIPLIER;
        String highlightTarget = highlightedSegmentIndex >= 0
                ? "segment:" + highlightedSegmentIndex : null;
        for (Node node : group.getChildren()) {
            Line line = (Line) node;
            if (highlightTarget != null && highlightTarget.equals(line.getUserData())) {
                line.setStrokeWidth(hw);
            } else {
                // Anything not tagged as an audience line, including segments not highlighted,
                // gets the normal width.
                line.setStrokeWidth("audience-line".equals(line.getUserData()) ? aw : w);
            }
        }
    }

}
