package com.evberen.d3.ui.base.components.slice.d4.render;

import com.evberen.d3.core.slice.domain.GeometryUtils;
import com.evberen.d3.core.slice.update.SliceUpdateManager;
import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.ListeningHeight;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.ReferencePosition;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.ui.base.components.slice.d4.panel.SliceToolMode;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages direct-manipulation interactions on the 2D slice view canvas.
 *
 * <h3>Drags</h3>
 * <p>Vertices, coverage extent handles and the reference position can be dragged.
 * The model is updated live through {@link SliceCommandUIService} while the drag
 * runs inside a continuous operation of the {@link SliceUpdateManager}.</p>
 * <p>The cursor changes to HAND when hovering over any interactive item and to
 * CROSSHAIR in trace mode.</p>
 *
 * <h3>Coverage and height tool modes</h3>
 * <p>Tool modes let the user paint coverage or listening height onto individual
 * segments by clicking on them. See {@link SliceToolMode} and {@link CoverageType}.</p>
 *
 * <h3>Vertex tool</h3>
 * <p>{@code ADD_VERTEX} inserts a vertex into the clicked segment via
 * {@code cmdService.addVertex()}. {@code DELETE_VERTEX} removes the clicked vertex
 * via {@code cmdService.deleteVertex()}.</p>
 *
 * <h3>Owns</h3>
 * <ul>
 *   <li>Event filter on {@code rootGroup} for mouse events (drag, hover, trace, tool mode)</li>
 *   <li>Event filter on scene for keyboard events (Escape, Backspace)</li>
 *   <li>Trace-by-mouse mode</li>
 *   <li>Tool-mode state and coverage/height click handling</li>
 * </ul>
 */
public class SliceInteractionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SliceInteractionManager.class);

    /** Scale factor applied to markers/vertices when hovered for easier targeting. */
    private static final double HIGHLIGHT_SCALE = 1.2;

    /**
     * Maximum distance in <em>screen pixels</em> from a user-section segment
     * line for a click or hover to register as a segment action (tool mode,
     * double-click to add vertex).
     */
    private static final double SEGMENT_HIT_TOLERANCE_PX = 25.0;

    /**
     * Snap tolerance in <em>screen pixels</em> for snapping trace/drawing
     * clicks to the venue section.  Converted to slice-local coordinates
     * using the current scale factor.
     */
    private static final double VENUE_SNAP_TOLERANCE_PX = 20.0;

    // ── Drawing-mode preview colour ────
    private static final Color TRACE_PREVIEW_COLOUR =
            Color.LIMEGREEN;
    /** Base stroke width for trace preview lines (before compensation). */
    private static final double TRACE_PREVIEW_STROKE   = 2.0;
    /** Dash length for the closing-line preview. */
    private static final double TRACE_DASH_PX           = 5.0;

    private final Group rootGroup;
    private final D4SliceModel model;
    private final SliceCommandUIService cmdService;
    private final SliceUpdateManager updateManager;
    private final ReadOnlyDoubleProperty scaleFactorProperty;

    // ── Drag state ──────────────────────────────────────────────────────
    private DragTarget activeDrag = DragTarget.NONE;
    private int dragVertexIndex = -1;

    // ── Trace mode state ────────────────────────────────────────────────
    private boolean traceMode;

    /**
     * True when the first vertex of the current trace was pre-populated from the
     * model's {@code initialUserVertex}. The first click during tracing will be a
     * second vertex, not the initial anchor point.
     */
    private boolean initialVertexAutoInserted;

    /** Slice-local coordinates collected during trace. */
    private List<Position2D> traceVertices;

    /** Preview line following the cursor after the first vertex is placed. */
    private Line tracePreviewLine;

    /**
     * Persistent line segments joining the committed vertices during a trace.
     * Rebuilt whenever a vertex is added or removed (Backspace).
     */
    private final List<Line> traceSegmentLines = new ArrayList<>();

    /**
     * Dashed line from the cursor back to the first vertex, shown once at
     * least two vertices have been placed.
     */
    private Line traceClosingLine;

    /** Currently hovered marker node (for scale highlight). */
    private Node highlightedMarker;

    /** Callback fired when trace mode ends (completed or cancelled). */
    private Runnable onTraceCompleted;

    /** Callback fired when a vertex marker is hovered (receives vertex index, or -1 on exit). */
    private Consumer<Integer> onVertexHovered;

    /** Callback fired when the reference position is dragged to a new receiver point. */
    private IntConsumer onReferencePositionDragged;

    // ── Coverage tool mode state ────────────────────────────────────────
    private SliceToolMode activeToolMode = SliceToolMode.NONE;

    /** Supplier for the current cursor height in metres (used by {@link SliceToolMode#HEIGHT_CUSTOM}). */
    private Supplier<Double> customHeightSupplier;

    /** Callback fired after the active tool mode is deactivated (Escape, right-click, or pointer leaving the viewer). */
    private Consumer<SliceToolMode> onToolModeDeselected;

    /**
     * Renderer for the user-drawn section segments.  When present, hovering in a
     * segment tool mode highlights the nearest segment via
     * {@link UserSectionRenderer#highlightSegment}.
     */
    private UserSectionRenderer userSectionRenderer;

    // ── Event filters (stored for removal) ──────────────────────────────
    private final EventHandler<MouseEvent> mouseFilter =
            this::handleMouse;
    private EventHandler<MouseEvent> segmentProximityFilter;
    private EventHandler<MouseEvent> traceMouseFilter;
    private EventHandler<MouseEvent> toolModeMouseFilter;
    private EventHandler<KeyEvent> keyFilter;

    /** Scale-factor listener that keeps trace preview lines at a constant screen width. */
    private ChangeListener<Number> traceScaleListener;

    /** Drag target enum. */
    enum DragTarget {
        NONE,
        VERTEX,
        COVERAGE_START,
        COVERAGE_STOP,
        REFERENCE
    }

    public SliceInteractionManager(Group rootGroup, D4SliceModel model,
                                    SliceCommandUIService cmdService,
                                    SliceUpdateManager updateManager,
                                    ReadOnlyDoubleProperty scaleFactorProperty) {
        this.rootGroup = rootGroup;
        this.model = model;
        this.cmdService = cmdService;
        this.updateManager = updateManager;
        this.scaleFactorProperty = scaleFactorProperty;

        rootGroup.addEventFilter(MouseEvent.ANY, mouseFilter);
        installSegmentProximityFilter();
    }

    // ── Mouse handling ──────────────────────────────────────────────────

    private void handleMouse(MouseEvent event) {
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            handleMousePressed(event);
        } else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            handleMouseDragged(event);
        } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
            handleMouseReleased(event);
        } else if (event.getEventType() == MouseEvent.MOUSE_CLICKED) {
            handleMouseClicked(event);
        } else if (event.getEventType() == MouseEvent.MOUSE_MOVED) {
            handleMouseMoved(event);
        } else if (event.getEventType() == MouseEvent.MOUSE_EXITED) {
            // In tool mode, leaving only clears the tool highlight and keeps the vertex-hover
            // callback quiet; otherwise the hover highlight, cursor and hover index are reset.
            if (activeToolMode != SliceToolMode.NONE) {
                clearToolModeHighlight();
            } else {
                clearHoverHighlight();
            }
        }
    }

    // ── Mouse pressed ───────────────────────────────────────────────────

    private void handleMousePressed(MouseEvent event) {
        // Right-click in a tool mode deactivates it
        if (event.getButton() == MouseButton.SECONDARY && activeToolMode != SliceToolMode.NONE) {
            deactivateToolMode();
            // The key filter is kept while trace mode is active, because trace still needs Escape
            // and Backspace.
            removeKeyHandlerIfIdle();
            event.consume();
            return;
        }

        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }

        // Presses are ignored in trace mode so that a click's press does not start a drag on a
        // marker under the cursor.
        if (traceMode) {
            // Trace vertices are placed on click, not on press
            return;
        }

        // Tool mode: delegate to tool click handler
        if (activeToolMode != SliceToolMode.NONE) {
            handleToolModeClick(event);
            return;
        }

        String userData = findUserData(event.getTarget());
        if (userData == null) return;

        if (userData.startsWith("vertex:")) {
            // A malformed index gives -1 and no drag starts, so the press passes through
            // unconsumed.
            dragVertexIndex = parseIndex(userData);
            if (dragVertexIndex >= 0) {
                activeDrag = DragTarget.VERTEX;
                // Each begin here is matched by exactly one endContinuousOperation in
                // handleMouseReleased, which runs only while activeDrag is not NONE.
                updateManager.beginContinuousOperation();
                event.consume();
            }
        } else if ("coverage:start".equals(userData)) {
            activeDrag = DragTarget.COVERAGE_START;
            updateManager.beginContinuousOperation();
            event.consume();
        } else if ("coverage:stop".equals(userData)) {
            activeDrag = DragTarget.COVERAGE_STOP;
            updateManager.beginContinuousOperation();
            event.consume();
        } else if ("reference".equals(userData)) {
            activeDrag = DragTarget.REFERENCE;
            updateManager.beginContinuousOperation();
            event.consume();
        }
    }

    // ── Mouse dragged ───────────────────────────────────────────────────

    private void handleMouseDragged(MouseEvent event) {
        if (activeDrag == DragTarget.NONE) return;

        Position2D pos = toSliceCoords(event);
        if (pos == null) return;

        switch (activeDrag) {
            case VERTEX -> {
                // Snap to venue section if enabled (same as trace mode)
                Position2D snappedVertex = snapToVenueIfEnabled(pos);
                // Model mutated live within the continuous operation
                cmdService.moveVertex(model, dragVertexIndex, snappedVertex.getX(), snappedVertex.getZ());
            }
            case COVERAGE_START -> cmdService.setCoverageExtentStart(model, pos.getX(), pos.getZ());
            case COVERAGE_STOP -> cmdService.setCoverageExtentStop(model, pos.getX(), pos.getZ());
            case REFERENCE -> cmdService.setReferencePosition(model, pos.getX(), pos.getZ());
            default -> {}
        }

        event.consume();
    }

    // ── Mouse released ──────────────────────────────────────────────────

    private void handleMouseReleased(MouseEvent event) {
        if (activeDrag == DragTarget.NONE) return;

        // The target is saved before reset because the reference-position callback below depends
        // on it.
        DragTarget completedDrag = activeDrag;

        // Unhighlight the previously dragged marker
        unhighlightNode(highlightedMarker);
        highlightedMarker = null;

        activeDrag = DragTarget.NONE;
        dragVertexIndex = -1;

        // The continuous operation ends before the callback, so listeners see the finished model
        // state.
        updateManager.endContinuousOperation();

        // Reference position drag → report nearest receiver point
        if (completedDrag == DragTarget.REFERENCE && onReferencePositionDragged != null) {
            ReferencePosition ref = model.getReferencePosition();
            if (ref != null) {
                // A negative result, such as with no receiver points, fires no callback.
                int nearest = GeometryUtils.findNearestReceiverPoint(
                        ref.getX(), ref.getZ(), model.getReceiverPoints());
                if (nearest >= 0) {
                    onReferencePositionDragged.accept(nearest);
                }
            }
        }

        event.consume();
    }

    // ── Mouse clicked (trace) ───────────────────────────────────────────

    private void handleMouseClicked(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) return;

        if (traceMode) {
            handleTraceClick(event);
            return;
        }
    }

    // ── Mouse moved ─────────────────────────────────────────────────────

    private void handleMouseMoved(MouseEvent event) {
        if (traceMode) {
            Point2D local = rootGroup.sceneToLocal(event.getSceneX(), event.getSceneY());
            if (local == null) return;
            Position2D snapped = snapToVenueIfEnabled(new Position2D(local.getX(), local.getY()));
            if (tracePreviewLine != null) {
                tracePreviewLine.setEndX(snapped.getX());
                tracePreviewLine.setEndY(snapped.getZ());
            }
            // Keep the dashed closing line (cursor → first vertex) in sync
            updateTraceClosingLine(snapped.getX(), snapped.getZ());
            return;
        }

        if (activeToolMode != SliceToolMode.NONE) {
            handleToolModeHover(event);
            return;
        }

        // Skip hover highlight + cursor management while actively dragging
        if (activeDrag != DragTarget.NONE) return;

        String userData = findUserData(event.getTarget());

        // Find the actual marker node for scaling
        Node markerNode = userData != null ? findMarkerNode(event.getTarget()) : null;

        // The callback fires only when the hovered marker changes, not on every move.
        if (markerNode != highlightedMarker) {
            unhighlightNode(highlightedMarker);
            highlightedMarker = markerNode;
            highlightNode(highlightedMarker);

            // Notify vertex hover for visual feedback coordination
            if (onVertexHovered != null) {
                int vertexIndex = -1;
                if (userData != null && userData.startsWith("vertex:")) {
                    vertexIndex = parseIndex(userData);
                }
                onVertexHovered.accept(vertexIndex);
            }
        }

        // Show HAND cursor over any interactive item
        boolean interactive = userData != null && isInteractiveUserData(userData);
        rootGroup.setCursor(interactive ? Cursor.HAND : Cursor.DEFAULT);
    }

    // ── Trace mode ──────────────────────────────────────────────────────

    /**
     * Starts trace-by-mouse mode. The user clicks successive vertices on the 2D canvas.
     * Double-click finalises the polygon. Escape cancels, Backspace removes the last vertex.
     */
    public void startTrace() {
        // Auto-deactivate any active tool mode before entering trace
        if (activeToolMode != SliceToolMode.NONE) {
            deactivateToolMode();
        }

        traceMode = true;
        // A new list is made per trace, so a finished trace's vertices are never reused.
        traceVertices = new ArrayList<>();
        initialVertexAutoInserted = false;

        // When the model provides an initial user vertex, pre-populate the first
        // vertex with it so the section connects naturally.
        Position2D initialVertex = model.getInitialUserVertex();
        LOGGER.info("startTrace: model={}, initialUserVertex={}, sourcePosition={}",
                model.getName(), initialVertex, model.getSourcePosition());
        if (initialVertex != null) {
            traceVertices.add(initialVertex);
            initialVertexAutoInserted = true;
            // Preview line starts from this fixed vertex
            updateTracePreviewLine(initialVertex);
            LOGGER.info("startTrace: auto-inserted initial vertex at ({}, {})",
                    initialVertex.getX(), initialVertex.getZ());
        } else {
            LOGGER.warn("startTrace: no initialUserVertex on model — first vertex will NOT be auto-inserted");
        }

        setTraceCursor(Cursor.CROSSHAIR);
        installKeyHandler();
        installTraceMouseFilter();
        installTraceScaleListener();

        LOGGER.info("startTrace: traceVertices.size={}, initialVertexAutoInserted={}",
                traceVertices.size(), initialVertexAutoInserted);
    }

    /**
     * Ends trace mode, removes the preview lines and fires the trace completed callback.
     */
    public void cancelTrace() {
        // Returning early makes repeated calls, including the one from dispose, fire the
        // completion callback only once per trace.
        if (!traceMode) return;

        traceMode = false;
        // traceVertices becomes null, which the null checks in rebuildTraceSegments,
        // updateTraceClosingLine and handleKey rely on.
        traceVertices = null;
        initialVertexAutoInserted = false;

        removeTracePreviewLine();
        removeTraceSegments();
        removeTraceClosingLine();
        setTraceCursor(Cursor.DEFAULT);

        removeTraceMouseFilter();
        removeTraceScaleListener();
        removeKeyHandler();

        LOGGER.debug("Trace mode cancelled");
        fireTraceCompleted();
    }

    /**
     * Sets a callback that fires when trace mode ends (completed or cancelled).
     */
    public void setOnTraceCompleted(Runnable callback) {
        this.onTraceCompleted = callback;
    }

    /**
     * Sets a callback that fires when a vertex marker is hovered (enters or exits).
     * The consumer receives the vertex index when hovering starts, or {@code -1} when it ends.
     */
    public void setOnVertexHovered(Consumer<Integer> callback) {
        this.onVertexHovered = callback;
    }

    /**
     * Sets a callback that fires when the reference position marker is dragged to a new location.
     * The consumer receives the index of the nearest receiver point.
     */
    public void setOnReferencePositionDragged(IntConsumer callback) {
        this.onReferencePositionDragged = callback;
    }

    /**
     * Highlights the vertex marker at the given index with a scale-up effect.
     * Used for programmatic highlighting. Pass -1 to clear the highlight.
     */
    public void highlightVertexByIndex(int index) {
        unhighlightProgrammaticMarker();
        if (index < 0) return;

        Node marker = findVertexMarkerByIndex(index);
        if (marker == null) return;

        // If the mouse is already hovering over this marker, the interaction manager
        // owns its highlight — just track it for cleanup but don't double-scale
        if (marker == highlightedMarker) {
            programmaticHighlightedMarker = marker;
            return;
        }

        highlightNode(marker);
        programmaticHighlightedMarker = marker;
    }

    /**
     * Tracks the marker highlighted by programmatic (non-mouse) selection
     * so we can remove it before highlighting the next one.
     */
    private Node programmaticHighlightedMarker;

    private void unhighlightProgrammaticMarker() {
        if (programmaticHighlightedMarker == null) return;
        Node marker = programmaticHighlightedMarker;
        programmaticHighlightedMarker = null;
        // Don't unscale if it's still the hovered marker — the interaction manager owns it
        if (marker != highlightedMarker) {
            unhighlightNode(marker);
        }
    }

    /**
     * Searches rootGroup's visual tree for a vertex marker with userData "vertex:{index}".
     */
    private Node findVertexMarkerByIndex(int index) {
        String target = "vertex:" + index;
        return findNodeByUserData(rootGroup, target);
    }

    /**
     * Recursively searches the scene graph for a node with the given userData string.
     */
    private Node findNodeByUserData(Node node, String target) {
        // target.equals is called on the known non-null string, so nodes without userData simply
        // fail to match.
        if (target.equals(node.getUserData())) {
            return node;
        }
        // Only Group children are searched, so markers nested inside other Parent types are not
        // found and give null.
        if (node instanceof Group group) {
            for (Node child : group.getChildren()) {
                Node found = findNodeByUserData(child, target);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void fireTraceCompleted() {
        if (onTraceCompleted != null) {
            onTraceCompleted.run();
        }
    }

    /**
     * Sets the cursor on the viewer (rootGroup's parent's parent) and also
     * on rootGroup itself.
     */
    private void setTraceCursor(Cursor cursor) {
        // The cursor is set on both nodes because the viewer covers area outside rootGroup's
        // children.
        Node viewer = rootGroup.getParent() != null ? rootGroup.getParent().getParent() : null;
        if (viewer != null) {
            viewer.setCursor(cursor);
        }
        rootGroup.setCursor(cursor);
    }

    boolean isTraceMode() {
        return traceMode;
    }

    List<Position2D> getTraceVertices() {
        return traceVertices;
    }

    private void handleTraceClick(MouseEvent event) {
        Position2D pos = toSliceCoords(event);
        if (pos == null) return;

        // When the initial vertex was auto-inserted, at least two user-placed vertices
        // are needed before a double-click can finalise.
        int minSize = initialVertexAutoInserted ? 3 : 2;

        // The minimum counts the auto-inserted anchor, so with an anchor a double-click needs at
        // least two clicked vertices (size 3), and without one it needs two (size 2). The first
        // click of a double-click has already added a vertex by the time this second click
        // arrives.
        if (event.getClickCount() == 2 && traceVertices.size() >= minSize) {
            // Finalise polygon. When an initial vertex was auto-inserted, strip it
            // so only the user-drawn vertices are passed on.
            List<Position2D> userDrawn = initialVertexAutoInserted
                    ? new ArrayList<>(traceVertices.subList(1, traceVertices.size()))
                    : new ArrayList<>(traceVertices);
            cmdService.createUserSection(model, userDrawn);
            // cancelTrace runs after createUserSection so the completion callback only fires once
            // the new section is in the model.
            cancelTrace();  // cleans up and fires trace completed callback
            event.consume();
        } else if (event.getClickCount() == 1) {
            Position2D snapped = snapToVenueIfEnabled(pos);
            traceVertices.add(snapped);
            rebuildTraceSegments();
            updateTracePreviewLine(snapped);
            event.consume();
        }
    }

    private void updateTracePreviewLine(Position2D from) {
        removeTracePreviewLine();
        tracePreviewLine = new Line(from.getX(), from.getZ(), from.getX(), from.getZ());
        tracePreviewLine.setStroke(TRACE_PREVIEW_COLOUR);
        double sf = scaleFactorProperty.get();
        // Dividing by the scale factor keeps the line 2 px wide on screen at any zoom, for example
        // 0.05 units at scale 40.
        tracePreviewLine.setStrokeWidth(sf > 0 ? TRACE_PREVIEW_STROKE / sf : TRACE_PREVIEW_STROKE);
        tracePreviewLine.setMouseTransparent(true);
        rootGroup.getChildren().add(tracePreviewLine);
    }

    private void removeTracePreviewLine() {
        if (tracePreviewLine != null) {
            rootGroup.getChildren().remove(tracePreviewLine);
            tracePreviewLine = null;
        }
    }

    /**
     * Rebuilds lines connecting every pair of consecutive committed trace vertices.
     * These persist while the cursor moves.
     */
    private void rebuildTraceSegments() {
        removeTraceSegments();
        // Fewer than two vertices leave no segment to draw, so the old lines are only removed.
        if (traceVertices == null || traceVertices.size() < 2) return;

        double sf = scaleFactorProperty.get();
        double sw = sf > 0 ? TRACE_PREVIEW_STROKE / sf : TRACE_PREVIEW_STROKE;
        for (int i = 0; i < traceVertices.size() - 1; i++) {
            Position2D a = traceVertices.get(i);
            Position2D b = traceVertices.get(i + 1);
            Line seg = new Line(a.getX(), a.getZ(), b.getX(), b.getZ());
            seg.setStroke(TRACE_PREVIEW_COLOUR);
            seg.setStrokeWidth(sw);
            seg.setMouseTransparent(true);
            traceSegmentLines.add(seg);
            rootGroup.getChildren().add(seg);
        }
    }

    private void removeTraceSegments() {
        // The lines are removed from the scene graph before the list is cleared, so no stale lines
        // stay visible.
        rootGroup.getChildren().removeAll(traceSegmentLines);
        traceSegmentLines.clear();
    }

    /**
     * Updates (or creates) the dashed line from the current cursor position to
     * the first committed vertex.  Shown only once ≥ 2 vertices exist, ghost-
     * closing the polygon shape the user is building.
     */
    private void updateTraceClosingLine(double cursorX, double cursorY) {
        // The closing line appears only from the second vertex on, since one vertex plus the
        // cursor is already shown by the preview line.
        if (traceVertices == null || traceVertices.size() < 2) {
            removeTraceClosingLine();
            return;
        }

        Position2D first = traceVertices.get(0);
        if (traceClosingLine == null) {
            traceClosingLine = new Line(cursorX, cursorY, first.getX(), first.getZ());
            traceClosingLine.setStroke(TRACE_PREVIEW_COLOUR);

            double sf = scaleFactorProperty.get();
            double sw = sf > 0 ? TRACE_PREVIEW_STROKE / sf : TRACE_PREVIEW_STROKE;
            // The dash length is scaled the same way as the stroke, so dashes stay 5 px on screen.
            double dp = sf > 0 ? TRACE_DASH_PX / sf      : TRACE_DASH_PX;
            traceClosingLine.setStrokeWidth(sw);
            // Equal dash and gap lengths give an even dashed pattern; updateTraceLineStrokeWidths
            // replaces both values with setAll when the zoom changes.
            traceClosingLine.getStrokeDashArray().addAll(dp, dp);
            traceClosingLine.setMouseTransparent(true);
            rootGroup.getChildren().add(traceClosingLine);
        } else {
            traceClosingLine.setStartX(cursorX);
            traceClosingLine.setStartY(cursorY);
        }
    }

    private void removeTraceClosingLine() {
        if (traceClosingLine != null) {
            rootGroup.getChildren().remove(traceClosingLine);
            traceClosingLine = null;
        }
    }

    /**
     * Keeps all trace preview lines at a constant screen-pixel width by adjusting
     * their {@code strokeWidth} and {@code dashArray} whenever the zoom changes.
     */
    private void installTraceScaleListener() {
        if (traceScaleListener != null) return;
        // The listener is installed once per trace and removed in cancelTrace, so repeated
        // startTrace calls do not stack listeners.
        traceScaleListener = (obs, oldVal, newVal) -> updateTraceLineStrokeWidths();
        scaleFactorProperty.addListener(traceScaleListener);
    }

    private void removeTraceScaleListener() {
        if (traceScaleListener != null) {
            scaleFactorProperty.removeListener(traceScaleListener);
            traceScaleListener = null;
        }
    }

    private void updateTraceLineStrokeWidths() {
        double sf = scaleFactorProperty.get();
        double sw = sf > 0 ? TRACE_PREVIEW_STROKE / sf : TRACE_PREVIEW_STROKE;
        double dp = sf > 0 ? TRACE_DASH_PX / sf : TRACE_DASH_PX;

        if (tracePreviewLine != null) {
            tracePreviewLine.setStrokeWidth(sw);
        }
        for (Line seg : traceSegmentLines) {
            seg.setStrokeWidth(sw);
        }
        if (traceClosingLine != null) {
            traceClosingLine.setStrokeWidth(sw);
            traceClosingLine.getStrokeDashArray().setAll(dp, dp);
        }
    }

    // ── Coverage tool mode ──────────────────────────────────────────────

    /**
     * Sets the active tool mode. Pass {@link SliceToolMode#NONE} to deactivate.
     * Ignored while trace mode is active.
     */
    public void setToolMode(SliceToolMode mode) {
        if (traceMode) return;
        SliceToolMode prev = activeToolMode;
        // Null is treated as NONE.
        activeToolMode = mode != null ? mode : SliceToolMode.NONE;
        setToolModeCursor();
        clearToolModeHighlight();
        if (activeToolMode != SliceToolMode.NONE) {
            installKeyHandler();
            installToolModeMouseFilter();
        } else {
            removeKeyHandlerIfIdle();
            removeToolModeMouseFilter();
            // The deselect callback fires only on a real change from an active tool to NONE, not
            // when NONE is set again.
            if (prev != SliceToolMode.NONE && onToolModeDeselected != null) {
                onToolModeDeselected.accept(prev);
            }
        }
    }

    /**
     * Sets a supplier for the current cursor height (used when activating
     * {@link SliceToolMode#HEIGHT_CUSTOM}).
     */
    public void setCustomHeightSupplier(Supplier<Double> supplier) {
        this.customHeightSupplier = supplier;
    }

    /**
     * Sets a callback that fires after the active tool mode is deactivated.
     */
    public void setOnToolModeDeselected(Consumer<SliceToolMode> callback) {
        this.onToolModeDeselected = callback;
    }

    /**
     * Sets the renderer used for segment hover highlighting during coverage and height
     * tool modes.  After this call, hovering over the drawn user section highlights the
     * nearest segment via the renderer.
     *
     * @param renderer the user-section renderer
     */
    public void setUserSectionRenderer(UserSectionRenderer renderer) {
        this.userSectionRenderer = renderer;
    }

    private void setToolModeCursor() {
        Cursor cursor = switch (activeToolMode) {
            case ADD_VERTEX    -> SliceCursors.getAddVertexCursor();
            case DELETE_VERTEX -> SliceCursors.getDeleteVertexCursor();
            case NONE          -> Cursor.DEFAULT;
            // All segment tools share the TOOL_HAND cursor.
            default            -> SliceCursors.TOOL_HAND;
        };
        setTraceCursor(cursor);
    }

    private void handleToolModeClick(MouseEvent event) {
        String userData = findUserData(event.getTarget());

        // For segment tools: snap to segment in world space independent of which node was hit
        int segIndex;
        GeometryUtils.SnapResult snap = null;
        // A "segment:" target gives its index directly, with snap left null, so ADD_VERTEX then
        // places the vertex at the raw cursor position instead of on the line.
        if (userData != null && userData.startsWith("segment:")) {
            segIndex = parseIndex(userData);
        } else if (activeToolMode.isSegmentTool()) {
            snap = findNearestSegmentSnap(event);
            segIndex = snap != null ? snap.segmentIndex() : -1;
        } else {
            segIndex = -1;
        }

        switch (activeToolMode) {
            case ADD_VERTEX -> {
                if (segIndex >= 0) {
                    if (snap != null) {
                        cmdService.addVertex(model, segIndex, snap.x(), snap.z());
                    } else {
                        Position2D pos = toSliceCoords(event);
                        if (pos != null) {
                            cmdService.addVertex(model, segIndex, pos.getX(), pos.getZ());
                        }
                    }
                }
            }
            case DELETE_VERTEX -> {
                // DELETE_VERTEX needs the click to land on a vertex marker; there is no proximity
                // fallback.
                if (userData != null && userData.startsWith("vertex:")) {
                    int vertexIndex = parseIndex(userData);
                    if (vertexIndex >= 0) {
                        cmdService.deleteVertex(model, vertexIndex);
                    }
                }
            }
            case COVERAGE_AUDIENCE, COVERAGE_AVOID, COVERAGE_HARD_AVOID, COVERAGE_DONT_CARE -> {
                if (segIndex >= 0) {
                    CoverageType coverageType = toolModeToCoverageType(activeToolMode);
                    cmdService.setSegmentCoverage(model, segIndex, coverageType);
                }
            }
            case HEIGHT_STANDING, HEIGHT_SEATING, HEIGHT_CUSTOM -> {
                // Only act on audience segments
                if (segIndex >= 0 && isAudienceSegment(segIndex)) {
                    ListeningHeight height = toolModeToListeningHeight(activeToolMode);
                    cmdService.setSegmentListeningHeight(model, segIndex, height);
                }
            }
            default -> { }
        }

        // The event is consumed even when nothing changed, so tool-mode presses never reach the
        // drag or other handlers.
        event.consume();
    }

    /**
     * Hover handling while any tool mode is active.
     * Vertex tools highlight the hovered vertex node; segment tools delegate to the
     * {@link UserSectionRenderer} for segment highlighting.
     */
    private void handleToolModeHover(MouseEvent event) {
        String userData = findUserData(event.getTarget());

        if (activeToolMode.isSegmentTool()) {
            // Segment coverage/height tools: delegate to renderer for highlight
            int segIndex = -1;
            if (userData != null && userData.startsWith("segment:")) {
                segIndex = parseIndex(userData);
            } else {
                // Target is not a segment node: fall back to a proximity hit-test
                segIndex = findNearestSegment(event);
            }
            // Height tools only act on audience segments
            if (segIndex >= 0 && activeToolMode.isHeightTool() && !isAudienceSegment(segIndex)) {
                segIndex = -1;
            }
            if (userSectionRenderer != null) {
                if (segIndex >= 0) {
                    userSectionRenderer.highlightSegment(segIndex);
                } else {
                    userSectionRenderer.clearSegmentHighlight();
                }
            }
        } else if (activeToolMode.isVertexTool()) {
            // Vertex tools: scale-up highlight on the hovered vertex node
            Node markerNode = null;
            if (userData != null && userData.startsWith("vertex:")) {
                markerNode = findMarkerNode(event.getTarget());
            }
            if (markerNode != highlightedMarker) {
                unhighlightNode(highlightedMarker);
                highlightedMarker = markerNode;
                highlightNode(highlightedMarker);
            }
        }
    }

    /** Removes any active tool-mode hover highlight. */
    private void clearToolModeHighlight() {
        if (userSectionRenderer != null) {
            userSectionRenderer.clearSegmentHighlight();
        }
        unhighlightNode(highlightedMarker);
        highlightedMarker = null;
    }

    /**
     * {@code true} when the mouse event reports a position outside the scene bounds of
     * {@code viewer}. Used to auto-deactivate a tool mode only when a
     * {@link MouseEvent#MOUSE_EXITED} really means the pointer left the viewer.
     */
    private static boolean pointerLeftViewer(Node viewer, MouseEvent event) {
        if (viewer == null) return false;
        // The local bounds are converted to scene space so they can be compared with the event's
        // scene coordinates.
        Bounds sceneBounds = viewer.localToScene(viewer.getBoundsInLocal());
        return !sceneBounds.contains(event.getSceneX(), event.getSceneY());
    }

    private void deactivateToolMode() {
        // The previous mode is kept so the callback can report which tool was turned off.
        SliceToolMode prev = activeToolMode;
        activeToolMode = SliceToolMode.NONE;
        setToolModeCursor();
        clearToolModeHighlight();
        removeToolModeMouseFilter();
        if (onToolModeDeselected != null) {
            onToolModeDeselected.accept(prev);
        }
    }

    private static CoverageType toolModeToCoverageType(SliceToolMode mode) {
        return switch (mode) {
            case COVERAGE_AUDIENCE -> CoverageType.AUDIENCE;
            case COVERAGE_AVOID -> CoverageType.AVOID;
            case COVERAGE_HARD_AVOID -> CoverageType.HARD_AVOID;
            case COVERAGE_DONT_CARE -> CoverageType.DONT_CARE;
            // Only reached with a coverage tool mode, since handleToolModeClick calls it from the
            // coverage case alone.
            default -> throw new IllegalArgumentException("Not a coverage tool: " + mode);
        };
    }

    private ListeningHeight toolModeToListeningHeight(SliceToolMode mode) {
        return switch (mode) {
            case HEIGHT_STANDING -> ListeningHeight.standing();
            case HEIGHT_SEATING -> ListeningHeight.seating();
            case HEIGHT_CUSTOM -> {
                double value = customHeightSupplier != null
                        ? customHeightSupplier.get() : ListeningHeight.STANDING_HEIGHT;
                yield ListeningHeight.custom(value);
            }
            // Only reached with a height tool mode, since handleToolModeClick calls it from the
            // height case alone.
            default -> throw new IllegalArgumentException("Not a height tool: " + mode);
        };
    }

    private boolean isAudienceSegment(int segIndex) {
        UserSection section = model.getUserSection();
        // Out-of-range indexes and a missing section count as not audience, so height tools do
        // nothing on them.
        if (section == null || segIndex < 0 || segIndex >= section.getSegmentCount()) {
            return false;
        }
        return section.getSegment(segIndex).getBaseCoverage() == CoverageType.AUDIENCE;
    }

    /** Package-visible accessor. */
    SliceToolMode getActiveToolMode() {
        return activeToolMode;
    }

    // ── Event filter on viewer (trace mode only) ─────────────────────────

    /**
     * Installs a mouse filter on the viewer (rootGroup's parent's parent) that
     * handles trace clicks and keeps the preview lines following the cursor.
     */
    private void installTraceMouseFilter() {
        Node viewer = rootGroup.getParent() != null ? rootGroup.getParent().getParent() : null;
        // Without a viewer no trace filter is installed, and trace input then comes only from the
        // rootGroup filter.
        if (viewer == null || traceMouseFilter != null) return;
        // The viewer filter also sees clicks outside rootGroup's children, so trace vertices can
        // be placed anywhere on the viewer.
        traceMouseFilter = event -> {
            if (!traceMode) return;
            if (event.getEventType() == MouseEvent.MOUSE_CLICKED &&
                    event.getButton() == MouseButton.PRIMARY) {
                handleTraceClick(event);
            } else if (event.getEventType() == MouseEvent.MOUSE_MOVED) {
                Point2D local = rootGroup.sceneToLocal(event.getSceneX(), event.getSceneY());
                if (local == null) return;
                Position2D snapped = snapToVenueIfEnabled(new Position2D(local.getX(), local.getY()));
                if (tracePreviewLine != null) {
                    tracePreviewLine.setEndX(snapped.getX());
                    tracePreviewLine.setEndY(snapped.getZ());
                }
                updateTraceClosingLine(snapped.getX(), snapped.getZ());
            }
        };
        viewer.addEventFilter(MouseEvent.ANY, traceMouseFilter);
    }

    private void removeTraceMouseFilter() {
        Node viewer = rootGroup.getParent() != null ? rootGroup.getParent().getParent() : null;
        if (traceMouseFilter != null && viewer != null) {
            viewer.removeEventFilter(MouseEvent.ANY, traceMouseFilter);
        }
        traceMouseFilter = null;
    }

    /**
     * Installs a mouse filter on the viewer that handles two things in idle mode:
     * <ul>
     *   <li><b>Double-click to add a vertex</b> on the nearest user-section segment.</li>
     *   <li><b>Hand cursor on segment hover</b> when near a segment.</li>
     * </ul>
     * The filter is a no-op in trace mode, when any tool mode is active and during a drag.
     */
    private void installSegmentProximityFilter() {
        Node viewer = rootGroup.getParent() != null ? rootGroup.getParent().getParent() : null;
        // The viewer is two parents above rootGroup, so before the group is attached, installation
        // waits for a scene. The null check on segmentProximityFilter stops repeated scene changes
        // from installing it twice.
        if (viewer == null) {
            // Defer until the node is in a scene
            rootGroup.sceneProperty().addListener((obs, oldScene, newScene) -> {
                if (newScene != null && segmentProximityFilter == null) {
                    installSegmentProximityFilter();
                }
            });
            return;
        }
        if (segmentProximityFilter != null) return;
        segmentProximityFilter = event -> {
            // Only active in idle drawing mode — skip during trace, tool mode or drag
            if (traceMode || activeToolMode != SliceToolMode.NONE || activeDrag != DragTarget.NONE) return;
            if (event.getEventType() == MouseEvent.MOUSE_CLICKED &&
                    event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                GeometryUtils.SnapResult snap = findNearestSegmentSnap(event);
                if (snap != null) {
                    cmdService.addVertex(model, snap.segmentIndex(), snap.x(), snap.z());
                    event.consume();
                }
            } else if (event.getEventType() == MouseEvent.MOUSE_MOVED) {
                String userData = findUserData(event.getTarget());
                // Cursor control is left alone over marker nodes, so the HAND cursor set for them
                // is not overwritten.
                if (userData == null || !isInteractiveUserData(userData)) {
                    boolean nearSegment = findNearestSegment(event) >= 0;
                    viewer.setCursor(nearSegment ? Cursor.HAND : Cursor.DEFAULT);
                }
            } else if (event.getEventType() == MouseEvent.MOUSE_EXITED) {
                viewer.setCursor(Cursor.DEFAULT);
            }
        };
        viewer.addEventFilter(MouseEvent.ANY, segmentProximityFilter);
    }

    private void removeSegmentProximityFilter() {
        Node viewer = rootGroup.getParent() != null ? rootGroup.getParent().getParent() : null;
        if (segmentProximityFilter != null && viewer != null) {
            viewer.removeEventFilter(MouseEvent.ANY, segmentProximityFilter);
        }
        segmentProximityFilter = null;
    }

    /**
     * Installs a mouse filter on the viewer for tool mode clicks, hover and
     * deactivation (right-click or pointer leaving the viewer).
     */
    private void installToolModeMouseFilter() {
        Node viewer = rootGroup.getParent() != null ? rootGroup.getParent().getParent() : null;
        // Installation is skipped when the viewer is missing or the filter already exists, so
        // repeated setToolMode calls add only one filter.
        if (viewer == null || toolModeMouseFilter != null) return;
        toolModeMouseFilter = event -> {
            // The filter stays installed until removeToolModeMouseFilter runs, so this guard
            // ignores events once the mode is NONE.
            if (activeToolMode == SliceToolMode.NONE) return;

            // Tool-mode presses are handled here on the viewer, which sees events before
            // rootGroup's own filter; consuming stops the rootGroup handler from acting on them a
            // second time.
            if (event.getEventType() == MouseEvent.MOUSE_PRESSED &&
                    event.getButton() == MouseButton.SECONDARY) {
                deactivateToolMode();
                removeKeyHandlerIfIdle();
                event.consume();
                return;
            }

            if (event.getEventType() == MouseEvent.MOUSE_PRESSED &&
                    event.getButton() == MouseButton.PRIMARY) {
                handleToolModeClick(event);
            } else if (event.getEventType() == MouseEvent.MOUSE_MOVED) {
                handleToolModeHover(event);
            } else if (event.getEventType() == MouseEvent.MOUSE_EXITED) {
                clearToolModeHighlight();
                // Only auto-deactivate when the pointer is really outside the viewer
                if (!traceMode && pointerLeftViewer(viewer, event)) {
                    deactivateToolMode();
                    removeKeyHandlerIfIdle();
                }
            }
        };
        viewer.addEventFilter(MouseEvent.ANY, toolModeMouseFilter);
    }

    private void removeToolModeMouseFilter() {
        Node viewer = rootGroup.getParent() != null ? rootGroup.getParent().getParent() : null;
        if (toolModeMouseFilter != null && viewer != null) {
            viewer.removeEventFilter(MouseEvent.ANY, toolModeMouseFilter);
        }
        toolModeMouseFilter = null;
    }

    // ── Event filter on scene (keyboard) ────────────────────────────────

    private void installKeyHandler() {
        if (keyFilter != null) return;
        // The key filter lives on the scene, so without a scene it is not installed; a later call
        // retries because keyFilter stays null.
        if (rootGroup.getScene() == null) {
            return;
        }
        keyFilter = this::handleKey;
        rootGroup.getScene().addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
    }

    private void removeKeyHandler() {
        // Removal needs the same scene; if the group has left its scene, only the reference is
        // cleared.
        if (keyFilter != null && rootGroup.getScene() != null) {
            rootGroup.getScene().removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
        }
        keyFilter = null;
    }

    private void handleKey(KeyEvent event) {
        // Tool mode takes priority, so Escape while a tool is active only deactivates the tool.
        // Other keys pass through unconsumed.
        if (activeToolMode != SliceToolMode.NONE) {
            if (event.getCode() == KeyCode.ESCAPE) {
                deactivateToolMode();
                removeKeyHandlerIfIdle();
                event.consume();
            }
            return;
        }

        if (!traceMode) return;

        if (event.getCode() == KeyCode.ESCAPE) {
            cancelTrace();
            event.consume();
        } else if (event.getCode() == KeyCode.BACK_SPACE && traceVertices != null && !traceVertices.isEmpty()) {
            // Don't remove the auto-inserted initial vertex
            int minVertices = initialVertexAutoInserted ? 1 : 0;
            if (traceVertices.size() > minVertices) {
                traceVertices.remove(traceVertices.size() - 1);
                rebuildTraceSegments();
                // The closing line is dropped rather than updated because the vertex count may now
                // be below two; the next mouse move recreates it if needed.
                removeTraceClosingLine();
                // Restart the preview from the new last vertex
                removeTracePreviewLine();
                // The list can be empty here only when there was no anchor; then no preview line
                // is shown until the next click.
                if (!traceVertices.isEmpty()) {
                    Position2D last = traceVertices.get(traceVertices.size() - 1);
                    updateTracePreviewLine(last);
                }
            }
            event.consume();
        }
    }

    private void removeKeyHandlerIfIdle() {
        // The key filter is shared by trace and tool modes and is removed only when neither is
        // active.
        if (!traceMode && activeToolMode == SliceToolMode.NONE) {
            removeKeyHandler();
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    /**
     * Walks up the JavaFX parent chain from the event target to find
     * a node with a String userData, stopping at rootGroup.
     */
    String findUserData(Object target) {
        // Non-Node targets, such as the Scene, return null.
        if (!(target instanceof Node node)) return null;

        // The walk stops at rootGroup without checking it, so userData set on rootGroup itself is
        // never returned.
        while (node != null && node != rootGroup) {
            if (node.getUserData() instanceof String s) {
                return s;
            }
            node = node.getParent();
        }
        return null;
    }

    /**
     * Walks up from the event target to the nearest node with a String userData (the marker root).
     */
    private Node findMarkerNode(Object target) {
        if (!(target instanceof Node node)) return null;

        while (node != null && node != rootGroup) {
            if (node.getUserData() instanceof String) {
                return node;
            }
            node = node.getParent();
        }
        return null;
    }

    /**
     * Takes the text after the first colon: "vertex:3" gives 3. A missing colon, a trailing colon
     * or non-numeric text gives -1, and callers treat any negative value as no index.
     */
    private static int parseIndex(String userData) {
        int colonIdx = userData.indexOf(':');
        if (colonIdx >= 0 && colonIdx < userData.length() - 1) {
            try {
                return Integer.parseInt(userData.substring(colonIdx + 1));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /** Returns true if the userData string represents an interactive item. */
    private static boolean isInteractiveUserData(String userData) {
        // "coverage:" matches both the start and stop handles, and "segment:" counts as
        // interactive for the cursor even though pressing on it outside tool mode starts no drag.
        return userData.startsWith("vertex:") || userData.startsWith("coverage:") ||
               "reference".equals(userData) || userData.startsWith("segment:");
    }

    private Position2D toSliceCoords(MouseEvent event) {
        Point2D local = rootGroup.sceneToLocal(event.getSceneX(), event.getSceneY());
        // sceneToLocal can return null when the transform cannot be inverted; callers then ignore
        // the event.
        if (local == null) return null;
        // The local Y axis carries the model Z coordinate throughout this class.
        return new Position2D(local.getX(), local.getY());
    }

    /**
     * Snaps a slice-local position to the venue section when snap-to-venue
     * is enabled on the model. The tolerance is defined in screen pixels and
     * converted to slice-local units using the current scale factor.
     * Returns the original position unchanged when snap is disabled.
     */
    private Position2D snapToVenueIfEnabled(Position2D pos) {
        if (!model.isSnapToVenue()) return pos;
        double sf = scaleFactorProperty.get();
        // Dividing by the scale factor turns pixels into slice units, so 20 px at scale 40 is 0.5
        // units. A non-positive scale falls back to the raw pixel value to avoid dividing by zero
        // or by a negative number.
        double tolerance = sf > 0 ? VENUE_SNAP_TOLERANCE_PX / sf : VENUE_SNAP_TOLERANCE_PX;
        return GeometryUtils.snapToSliceSection(
                pos.getX(), pos.getZ(),
                model.getSliceSection(),
                model.isSnapToLines(),
                tolerance);
    }

    /**
     * Finds the nearest user-section segment within {@link #SEGMENT_HIT_TOLERANCE_PX}
     * screen pixels of the mouse event position, so clicking near — but not exactly
     * on — a segment line still works.
     *
     * @return the zero-based segment index, or -1 if no segment is close enough
     */
    private int findNearestSegment(MouseEvent event) {
        GeometryUtils.SnapResult snap = findNearestSegmentSnap(event);
        return snap != null ? snap.segmentIndex() : -1;
    }

    /**
     * Like {@link #findNearestSegment} but also returns the snapped position
     * on that segment line, so a new vertex lands exactly on the segment line.
     *
     * @return the snap result, or {@code null} if no segment is within tolerance
     */
    private GeometryUtils.SnapResult findNearestSegmentSnap(MouseEvent event) {
        UserSection section = model.getUserSection();
        // An absent or empty section returns null before any snapping, so snapToNearestSegment is
        // only called with at least one segment.
        if (section == null || section.getSegmentCount() == 0) return null;
        Position2D pos = toSliceCoords(event);
        if (pos == null) return null;
        GeometryUtils.SnapResult snap = GeometryUtils.snapToNearestSegment(pos.getX(), pos.getZ(), section);
        double sf = scaleFactorProperty.get();
        // snap.distance() is in slice-local units; multiplying by the scale factor gives screen
        // pixels. For example, 0.5 units at scale 40 is 20 px, which is within the 25 px
        // tolerance.
        double distPx = snap.distance() * sf;
        return distPx <= SEGMENT_HIT_TOLERANCE_PX ? snap : null;
    }

    /**
     * Only Group markers are scaled; any other node type is left unchanged.
     */
    private void highlightNode(Node node) {
        // The programmatically highlighted marker is already scaled and is left to its owner.
        if (node != null && node instanceof Group && node != programmaticHighlightedMarker) {
            // The scale is multiplied, not set, so any existing scale is kept. Every highlightNode
            // must be paired with exactly one unhighlightNode, or the marker drifts by a factor of
            // 1.2.
            node.setScaleX(node.getScaleX() * HIGHLIGHT_SCALE);
            node.setScaleY(node.getScaleY() * HIGHLIGHT_SCALE);
        }
    }

    private void unhighlightNode(Node node) {
        if (node != null && node instanceof Group && node != programmaticHighlightedMarker) {
            node.setScaleX(node.getScaleX() / HIGHLIGHT_SCALE);
            node.setScaleY(node.getScaleY() / HIGHLIGHT_SCALE);
        }
    }

    private void clearHoverHighlight() {
        unhighlightNode(highlightedMarker);
        highlightedMarker = null;
        rootGroup.setCursor(Cursor.DEFAULT);
        // Notify that no vertex is hovered
        if (onVertexHovered != null) {
            onVertexHovered.accept(-1);
        }
    }

    // ── Accessors ───────────────────────────────────────────────────────

    DragTarget getActiveDrag() {
        return activeDrag;
    }

    /**
     * Cleans up event filters. Call when tearing down the view.
     */
    public void dispose() {
        rootGroup.removeEventFilter(MouseEvent.ANY, mouseFilter);
        // The mode is reset directly, bypassing setToolMode, so the deselect callback is not fired
        // during teardown.
        if (activeToolMode != SliceToolMode.NONE) {
            activeToolMode = SliceToolMode.NONE;
            setToolModeCursor();  // reset cursor on viewer
        }
        removeSegmentProximityFilter();
        removeToolModeMouseFilter();
        // cancelTrace removes the trace filters and listener and fires the completion callback
        // only if a trace was active.
        cancelTrace();
        // The key filter is removed even when no mode is active, in case it is still installed.
        removeKeyHandler();
    }
}
