/*
 * Builds the marker nodes for one slice model into a single Group: numbered user-section vertices,
 * the source crosshair, start and stop coverage-extent shapes with coordinate labels, the
 * reference triangle, the trim-height diamond and a hidden Active Receiver Point dot. Each marker
 * is a Group placed by translateX/Y at the model's x and z. Its shapes are drawn around the
 * origin, with sizes multiplied by the inverse scale factor so they keep a fixed on-screen size.
 * render draws once, then a listener on the scale property rebuilds every marker on each zoom
 * change, while the Active Receiver Point is moved and shown through its own setters without a
 * rebuild.
 */
package com.evberen.d3.ui.base.components.slice.d4.render;

import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.ReferencePosition;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;

import java.util.List;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Scale;

/**
 * Renders markers for the D⁴ Visualisation Slice pane.
 * <p>
 * Draws user section vertices, sound source, coverage extent start/stop
 * positions, the reference position, the trim height and the Active Receiver Point.
 * Each marker is tagged with {@code userData} for hit-testing.
 * </p>
 * <p>
 *  Marker visual sizes scale inversely with the ephemeral scale factor
 *  to remain legible as the user zooms.
 * </p>
 *
 */
public class MarkersRenderer implements SliceRenderer {

    /**
     * Sizes are in screen pixels, and each is multiplied by 1/scale factor before use: at a scale
     * factor of 4 the 10 px vertex radius becomes 2.5 model units and still shows as 10 px.
     */
    private static final double VERTEX_RADIUS_PX = 10.0;
    private static final double VERTEX_STROKE_PX = 2.0;
    private static final double MARKER_SIZE_PX = 8.0;
    private static final double CROSS_SIZE_PX = 6.0;
    private static final double TRIM_MARKER_SIZE_PX = 8.0;
    private static final double FONT_SIZE_PX = 10.0;
    private static final double COORD_LABEL_FONT_SIZE_PX = 13.0;
    private static final double ARP_RADIUS_PX = 6.0;

    private final Group group = new Group();

    /**
     * Kept in a field so clear can detach it from the property it was added to, and so the lambda
     * can register itself again after its own clear.
     */
    private ChangeListener<Number> scaleListener;
    private ReadOnlyDoubleProperty currentScaleFactor;

    /** Correction transform applied to each marker, or null if none. */
    private Affine markerCorrection;

    /** Active Receiver Point marker node — a dedicated Group whose translate I update on demand. */
    private Group activeReceiverPointNode;

    @Override
    public Group getGroup() {
        return group;
    }

    @Override
    public void render(D4SliceModel model, ReadOnlyDoubleProperty scaleFactor) {
        // Detaches the listener from any earlier scale property before the fields below are
        // overwritten; otherwise that property would keep rebuilding markers.
        clear();

        this.currentScaleFactor = scaleFactor;
        double sf = scaleFactor.get();
        // A zero or negative scale factor falls back to an inverse of 1, so sizes are used as
        // plain model units instead of dividing by zero.
        double invSf = sf > 0 ? 1.0 / sf : 1.0;

        renderVertexMarkers(model, invSf);
        renderSourceMarker(model, invSf);
        renderCoverageExtentMarkers(model, invSf);
        renderReferenceMarker(model, invSf);
        renderTrimHeightMarker(model, invSf);
        createActiveReceiverPointMarkerNode(invSf);

        // Rebuilds from the model captured here. Each rebuild replaces the Active Receiver Point
        // node with a new hidden one, so its position must be set again after every zoom change.
        scaleListener = (obs, oldVal, newVal) -> {
            clear();
            double newSf = newVal.doubleValue();
            double newInvSf = newSf > 0 ? 1.0 / newSf : 1.0;
            renderVertexMarkers(model, newInvSf);
            renderSourceMarker(model, newInvSf);
            renderCoverageExtentMarkers(model, newInvSf);
            renderReferenceMarker(model, newInvSf);
            renderTrimHeightMarker(model, newInvSf);
            createActiveReceiverPointMarkerNode(newInvSf);
            // The clear above removed this listener from the property, so it is added back to keep
            // reacting to later changes.
            scaleFactor.addListener(scaleListener);
        };
        scaleFactor.addListener(scaleListener);
    }

    @Override
    public void clear() {
        // Both are null before the first render and after dispose; in that case only the nodes are
        // dropped.
        if (currentScaleFactor != null && scaleListener != null) {
            currentScaleFactor.removeListener(scaleListener);
        }
        group.getChildren().clear();
        // Nulled so the Active Receiver Point setters do nothing until the next render creates the
        // node.
        activeReceiverPointNode = null;
    }

    @Override
    public void dispose() {
        clear();
        scaleListener = null;
        currentScaleFactor = null;
    }

    /**
     * The correction is only read when a marker is built or the Active Receiver Point is
     * positioned, so markers already shown keep their old one until the next render or zoom
     * change.
     */
    public void setMarkerCorrection(Affine correction) {
        this.markerCorrection = correction;
    }

    /**
     * As an entry in the transforms list, the Affine acts in the marker's local frame around its
     * origin, and translateX/Y then move the result to the model position.
     */
    private void applyMarkerCorrection(Group marker) {
        // Apply the correction only once per marker, even if the marker is repositioned.
        if (markerCorrection != null && !marker.getTransforms().contains(markerCorrection)) {
            marker.getTransforms().add(markerCorrection);
        }
    }

    /**
     * Pre-creates the Active Receiver Point marker node so that I can update its position
     * via {@link #setActiveReceiverPointPosition(double, double)} without re-rendering everything.
     * Starts hidden — i.e., invisible — until I position it.
     */
    private void createActiveReceiverPointMarkerNode(double invSf) {
        double r = CROSS_SIZE_PX * invSf;
        Circle circle = new Circle(0, 0, r);
        circle.setFill(SliceColours.ACTIVE_RECEIVER_POINT_MARKER);
        circle.setStroke(Color.BLACK);
        circle.setStrokeWidth(invSf);

        activeReceiverPointNode = new Group(circle);
        activeReceiverPointNode.setUserData("activeReceiverPoint");
        activeReceiverPointNode.setVisible(false);
        group.getChildren().add(activeReceiverPointNode);
    }

    /**
     * I position the Active Receiver Point marker at the given coordinates, making it visible.
     */
    public void setActiveReceiverPointPosition(double x, double z) {
        // Null before the first render and after clear or dispose, so a call then is ignored.
        if ( activeReceiverPointNode == null ) {
            return;
        }

        activeReceiverPointNode.setTranslateX(x);
        activeReceiverPointNode.setTranslateY(z);
        // The contains check in applyMarkerCorrection keeps repeated calls here from stacking the
        // same Affine.
        applyMarkerCorrection(activeReceiverPointNode);
        activeReceiverPointNode.setVisible(true);
    }

    /**
     * I hide the Active Receiver Point marker.
     */
    public void clearActiveReceiverPointPosition() {
        if ( activeReceiverPointNode != null ) {
            activeReceiverPointNode.setVisible(false);
        }
    }

    private void renderVertexMarkers(D4SliceModel model, double invSf) {
        UserSection section = model.getUserSection();
        if (section == null) return;

        List<UserSectionVertex> vertices = section.getVertices();
        for (int i = 0; i < vertices.size(); i++) {
            Group marker = createVertexMarker(vertices.get(i), i + 1, invSf);
            // The tag uses the zero-based index while the drawn number is one-based, so the third
            // vertex shows "3" but is tagged "vertex:2".
            marker.setUserData("vertex:" + i);
            group.getChildren().add(marker);
        }
    }

    private Group createVertexMarker(UserSectionVertex vertex, int displayNumber,
                                     double invSf) {
        Group marker = new Group();

        Circle circle = new Circle(0, 0, VERTEX_RADIUS_PX * invSf);
        circle.setFill(SliceColours.VERTEX_FILL);
        circle.setStroke(SliceColours.VERTEX_STROKE);
        circle.setStrokeWidth(VERTEX_STROKE_PX * invSf);

        Text text = new Text(String.valueOf(displayNumber));
        // The font is set in pixels and the text scaled by invSf, so the number shows at about
        // 10 px whatever the zoom (a font of a fraction of a unit is drawn far too large).
        text.setFont(Font.font(FONT_SIZE_PX));
        text.getTransforms().add(new Scale(invSf, invSf));
        text.setFill(Color.BLACK);
        text.setTextAlignment(TextAlignment.CENTER);
        // Layout bounds are in unscaled font pixels. The Scale pivots on the marker origin, so it
        // shrinks these offsets along with the glyphs: the number stays centred across, with its
        // baseline a quarter of its height below the centre.
        text.setX(-text.getLayoutBounds().getWidth() / 2.0);
        text.setY(text.getLayoutBounds().getHeight() / 4.0);

        marker.getChildren().addAll(circle, text);
        // Model z becomes screen y; every marker here uses this mapping.
        marker.setTranslateX(vertex.getX());
        marker.setTranslateY(vertex.getZ());
        applyMarkerCorrection(marker);
        return marker;
    }

    private void renderSourceMarker(D4SliceModel model, double invSf) {
        Position2D pos = model.getSourcePosition();
        if (pos == null) return;

        Group marker = new Group();
        // The circle radius equals the half-length of both cross lines, so the cross spans the
        // circle's full diameter.
        double s = CROSS_SIZE_PX * invSf;

        Circle circle = new Circle(0, 0, s);
        circle.setFill(null);
        circle.setStroke(SliceColours.SOURCE_MARKER);
        circle.setStrokeWidth(VERTEX_STROKE_PX * invSf);

        Line h = new Line(-s, 0, s, 0);
        h.setStroke(SliceColours.SOURCE_MARKER);
        h.setStrokeWidth(VERTEX_STROKE_PX * invSf);

        Line v = new Line(0, -s, 0, s);
        v.setStroke(SliceColours.SOURCE_MARKER);
        v.setStrokeWidth(VERTEX_STROKE_PX * invSf);

        marker.getChildren().addAll(circle, h, v);
        marker.setTranslateX(pos.getX());
        marker.setTranslateY(pos.getZ());
        applyMarkerCorrection(marker);
        marker.setUserData("source");
        group.getChildren().add(marker);
    }

    private void renderCoverageExtentMarkers(D4SliceModel model, double invSf) {
        Position2D startPos = model.getStartCoverageExtentPosition();
        if (startPos != null) {
            Group marker = createTriangleMarker(startPos, SliceColours.COVERAGE_EXTENT_START, invSf);
            // The label goes into the marker Group, so it is translated and corrected together
            // with the shape.
            addCoordLabel(marker, startPos.getX(), startPos.getZ(), invSf);
            marker.setUserData("coverage:start");
            group.getChildren().add(marker);
        }

        Position2D stopPos = model.getStopCoverageExtentPosition();
        if (stopPos != null) {
            Group marker = createSquareMarker(stopPos, SliceColours.COVERAGE_EXTENT_STOP, invSf);
            addCoordLabel(marker, stopPos.getX(), stopPos.getZ(), invSf);
            marker.setUserData("coverage:stop");
            group.getChildren().add(marker);
        }
    }

    private void renderReferenceMarker(D4SliceModel model, double invSf) {
        ReferencePosition ref = model.getReferencePosition();
        if (ref == null) return;

        double s = MARKER_SIZE_PX * invSf;
        // In local coordinates the top edge is flat and the tip is at (0, s), so with JavaFX's
        // downward y the triangle points down at the position.
        Polygon triangle = new Polygon(-s, -s, s, -s, 0, s);
        triangle.setFill(SliceColours.REFERENCE_MARKER);
        triangle.setStroke(Color.BLACK);
        triangle.setStrokeWidth(invSf);

        Group marker = new Group(triangle);
        addCoordLabel(marker, ref.getX(), ref.getZ(), invSf);
        marker.setTranslateX(ref.getX());
        marker.setTranslateY(ref.getZ());
        applyMarkerCorrection(marker);
        marker.setUserData("reference");
        group.getChildren().add(marker);
    }

    /** Adds a coordinate label below an existing marker Group. */
    private static void addCoordLabel(Group marker, double x, double z, double invSf) {
        // Shows the model coordinates to two decimals: x 1.5 and z -2.25 give "(1.50, -2.25)".
        // String.format uses the default locale, so the decimal separator can differ.
        Text text = new Text(String.format("(%.2f, %.2f)", x, z));
        text.setFont(Font.font(COORD_LABEL_FONT_SIZE_PX));
        text.getTransforms().add(new Scale(invSf, invSf));
        text.setFill(Color.BLACK);
        text.setX(-text.getLayoutBounds().getWidth() / 2.0);
        // Offset in unscaled pixels is 8 + 13 × 1.5 = 27.5, which the Scale keeps at about 27.5 px
        // below the marker centre at any zoom.
        text.setY(MARKER_SIZE_PX + COORD_LABEL_FONT_SIZE_PX * 1.5);
        marker.getChildren().add(text);
    }

    private void renderTrimHeightMarker(D4SliceModel model, double invSf) {
        Position2D pos = model.getTrimHeightPosition();
        if (pos == null) return;

        double s = TRIM_MARKER_SIZE_PX * invSf;
        // Top, right, bottom and left corners form a square turned 45 degrees, reaching s from the
        // centre along each axis.
        Polygon diamond = new Polygon(0, -s, s, 0, 0, s, -s, 0);
        diamond.setFill(SliceColours.TRIM_HEIGHT_MARKER);
        diamond.setStroke(Color.BLACK);
        diamond.setStrokeWidth(VERTEX_STROKE_PX * invSf);

        Group marker = new Group(diamond);
        marker.setTranslateX(pos.getX());
        marker.setTranslateY(pos.getZ());
        applyMarkerCorrection(marker);
        marker.setUserData("trimHeight");
        group.getChildren().add(marker);
    }

    private Group createTriangleMarker(Position2D pos, Color colour, double invSf) {
        double s = MARKER_SIZE_PX * invSf;
        // Points toward +x, with the left corners at (-s, ±s) and the tip at (s, 0).
        Polygon triangle = new Polygon(-s, -s, s, 0, -s, s);
        return createShapeMarker(pos, colour, invSf, triangle);
    }

    private Group createSquareMarker(Position2D pos, Color colour, double invSf) {
        double s = MARKER_SIZE_PX * invSf;
        Polygon square = new Polygon(-s, -s, s, -s, s, s, -s, s);
        return createShapeMarker(pos, colour, invSf, square);
    }

    private Group createShapeMarker(Position2D pos, Color colour, double invSf, Polygon shape) {
        shape.setFill(colour);
        shape.setStroke(Color.BLACK);
        // A 1 px outline at any zoom, half the width used for the vertex, source and trim-height
        // strokes.
        shape.setStrokeWidth(invSf);
        Group marker = new Group(shape);
        marker.setTranslateX(pos.getX());
        marker.setTranslateY(pos.getZ());
        applyMarkerCorrection(marker);
        return marker;
    }
}
