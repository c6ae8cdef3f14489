/*
 * Shows a closed polygon of ShellPart points: each model item gets a numbered SliceVertex,
 * consecutive items are joined by SliceEdge lines, and a closing edge links the last item back to
 * the first. The model listener keeps vertices and edges in step with additions, and
 * layoutChildren maps model coordinates to pixels with Y pointing up. While not read-only, mouse
 * handlers built on MouseDistanceListener highlight the edge nearest the pointer and toggle its
 * start part's selection on release. Selection changes of any ShellPart are passed on to
 * registered SliceEdgeSelectionListeners.
 */
package com.evberen.d3.ui.base.components.d2.d2slicepane;

import com.evberen.common.javafx.utils.AbsLayoutUtils;
import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.common.javafx.utils.DrawingUtils;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Slice;
import com.evberen.d3.ui.base.components.d2.d2slicepane.model.Marker;
import com.evberen.d3.ui.base.components.d2.d2slicepane.model.ShellPart;
import com.evberen.d3.ui.base.components.d2.d2slicepane.view.SliceEdge;
import com.evberen.d3.ui.base.components.d2.d2slicepane.view.SliceVertex;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.layout.Pane;

/**
 * Class takes D2 slice geometry and prints it to the UI. It can also handle and propagate click operations on
 * edges of D2 slice.
 *
 */
public class D2SlicePane extends Pane {
    /**
     * Pixel distance from the pointer to an edge below which the edge is highlighted or toggled.
     */
    public static final int MOUSE_DISTANCE_THRESHOLD = 25;
    public static final String HIGHLIGHT_CSS_CLASS = "highlight";

    /**
     * Drawn as a cycle, so order matters: item i is joined to item i+1 and the last item to the
     * first.
     */
    private ListProperty<ShellPart> model;

    /**
     * Vertices and edges are appended in model order. The closing edge always sits at the end of
     * sliceEdges while the model has two or more parts.
     */
    private List<SliceVertex> sliceVertices = new ArrayList<>();
    private List<SliceEdge> sliceEdges = new ArrayList<>();

    private BooleanProperty showVertexes;
    private BooleanProperty readOnly;

    /**
     * A plain list: the same listener can be added twice and is then called twice; remove drops
     * one occurrence.
     */
    private List<SliceEdgeSelectionListener> listeners = new ArrayList<>();

    public D2SlicePane(){
        showVertexes = new SimpleBooleanProperty(true);
        readOnly = new SimpleBooleanProperty(false);

        getStyleClass().add("d2-slice-pane");
        CssFxUtils.loadCssFile(this, "D2SlicePane.css");

        // Set listeners
        model = new SimpleListProperty<>(FXCollections.observableArrayList());
        // Only additions are handled here. Removals are not reflected in vertices or edges, which
        // is why clear resets those lists itself.
        model.addListener((ListChangeListener<ShellPart>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {

                    // The closing edge is taken off first so the new edges can be appended after
                    // the old last item, and a fresh closing edge is added at the end.
                    removeCyclicEdge();

                    List<? extends ShellPart> addedSubList = c.getAddedSubList();
                    for(int i = 0; i < addedSubList.size(); i++) {
                        ShellPart shellPart = addedSubList.get(i);
                        // Redraw on change of X or Y
                        shellPart.pointProperty().addListener((observable, oldValue, newValue) -> requestLayout());
                        // Notify on change of slice edge selection
                        shellPart.selectedProperty().addListener((observable, oldValue, newValue) -> invokeSliceEdgeSelectionEvent(shellPart));

                        // Add new vertex
                        int index = model.indexOf(shellPart);
                        // The index is read from the whole model after the change, so it also
                        // holds for addAll batches. If one ShellPart instance appears twice,
                        // indexOf gives its first position.
                        addNewVertex(shellPart);

                        // Joins each new part to the item just before it. Adding a, b and c in one
                        // batch to an empty model yields a-b, b-c and then the closing edge c-a.
                        if (index > 0) { // Add edge for the second and consequent items
                            ShellPart startShellPart = model.get(index - 1);
                            addSliceEdge(startShellPart, shellPart);
                        }
                    }
                    // Does nothing until the model has two parts. With exactly two parts, this
                    // adds the reverse edge, so the two points are drawn joined twice.
                    addCyclicEdge();
                }
            }
        });

        // Updates only existing vertices; vertices created later read the current value in
        // addNewVertex.
        showVertexes.addListener((observable, oldValue, newValue) -> {
            for(SliceVertex vertex: sliceVertices) {
                vertex.setVisible(newValue);
            }
        });

        // Going read-only also removes any leftover highlight, because the exit handler that would
        // clear it is removed too.
        readOnly.addListener((observable, oldValue, newValue) -> {
            if(newValue){
                CssFxUtils.removeStyleIfExists(sliceEdges, HIGHLIGHT_CSS_CLASS);
                unbindMouseListeners();
            } else {
                bindMouseListeners();
            }
        });

        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the minimum height follows the
        // width-dependent preferred height, while the maximum size is unbounded.
        setMinHeight(Double.NEGATIVE_INFINITY);
        setMaxHeight (Double.MAX_VALUE);
        setMaxWidth (Double.MAX_VALUE);

        bindMouseListeners();
    }


    public ObservableList<ShellPart> getModel() {
        return model.get();
    }

    public ListProperty<ShellPart> modelProperty() {
        return model;
    }

    public boolean isShowVertexes() {
        return showVertexes.get();
    }

    public BooleanProperty showVertexesProperty() {
        return showVertexes;
    }

    public void setShowVertexes(boolean showVertexes) {
        this.showVertexes.set(showVertexes);
    }

    public boolean getReadOnly() {
        return readOnly.get();
    }

    public BooleanProperty readOnlyProperty() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly.set(readOnly);
    }

    protected List<SliceEdge> getSliceEdges() {
        return sliceEdges;
    }

    public void addSliceEdgeSelectionListener(SliceEdgeSelectionListener listener){
        listeners.add(listener);
    }

    public void removeSliceEdgeSelectionListener(SliceEdgeSelectionListener listener){
        listeners.remove(listener);
    }

    /**
     * Appends to the model; the list listener then creates the vertex, the edges and the property
     * listeners.
     */
    public void addShellPart(Point2D startPoint, Marker marker, double offset){
        model.add(new ShellPart(startPoint, marker, offset));
    }
    /**
     * Wraps around the cycle: the first part's previous is the last part. It returns null when
     * there are fewer than two parts. A part not in the model gives indexOf -1, which also wraps
     * to the last part.
     */
    public ShellPart findPreviousShellPart(ShellPart part){
        if(model.size() > 1) {
            int index = model.indexOf(part);
            int previousIndex = index - 1;
            if (previousIndex < 0) {
                // Get last vertex
                previousIndex = model.size() - 1;
            }
            return model.get(previousIndex);
        } else {
            return null;
        }
    }

    /**
     * Wraps from the last part to the first. A part not in the model gives index -1, so the first
     * part is returned.
     */
    public ShellPart findNextShellPart(ShellPart part) {
        if(model.size() > 1) {
            int index = model.indexOf(part);
            int nextIndex = index + 1;
            if (nextIndex >= model.size()) {
                // get first
                nextIndex = 0;
            }
            return model.get(nextIndex);
        } else {
            return null;
        }
    }

    /**
     * Reads types and offsets at the same index as each point, so both lists must be at least as
     * long as the points. Each point is added separately, so the closing edge is rebuilt once per
     * point.
     */
    public void setSlice(D2Slice slice){
        clear();
        List<com.evberen.common.utils.math.Point2D> points = slice.getPoints();
        for (int i=0; i<points.size(); i++) {
            com.evberen.common.utils.math.Point2D point = points.get(i);
            D2Slice.Type type = slice.getTypes().get(i);

           // AVOID is both the starting value and the fallback for any type the switch does not
           // list; SPECIAL_AVOID maps to HARD_AVOID.
           Marker marker = Marker.AVOID;
           switch (type){
               case AVOID: marker = Marker.AVOID; break;
               case SPECIAL_AVOID: marker = Marker.HARD_AVOID; break;
               case AUDIENCE: marker = Marker.AUDIENCE; break;
               case STAGE: marker = Marker.STAGE; break;
               default: break;
           }
            double offset = slice.getOffsets().get(i);
            addShellPart(new Point2D(point.getX(), point.getY()), marker, offset);
        }
    }

    /**
     * Listeners that were added to the old ShellParts' properties stay attached to those parts.
     */
    public void clear(){
        model.clear();
        getChildren().clear();
        sliceEdges.clear();
        sliceVertices.clear();
    }


    // LayoutUtils
    @Override
    public Orientation getContentBias() {
        // Horizontal bias makes parents ask for height given a width, so the drawing keeps its
        // aspect ratio.
        return Orientation.HORIZONTAL;
    }

    @Override
    protected double computePrefWidth(double height) {
        // The size ratio is content width divided by the maximum X, so for a non-zero maximum this
        // reduces to the current width. The pane keeps whatever width it was given.
        Point2D maximumPoint = findMaximalSizes();

        double weight = computeSizeRatio();
        return maximumPoint.getX() * weight +
                getInsets().getLeft() + getInsets().getRight();
    }

    @Override
    protected double computePrefHeight(double width) {
        Point2D maximumPoint = findMaximalSizes();

        // Trace: width 420 with 10-pixel side insets and maxima (200, 100) gives a weight of
        // 400/200=2, so the preferred height is 100*2 plus the top and bottom insets.
        double weight = ((width
                - getInsets().getLeft()
                - getInsets().getRight()) / maximumPoint.getX());
        return maximumPoint.getY() * weight +
                getInsets().getTop() + getInsets().getBottom();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        // Compute weight and maximum size
        Point2D maximumPoint = findMaximalSizes();

        // The larger of the two maxima per pixel of content width; for maxima (200, 100) over 400
        // pixels this is 0.5. It is passed to each vertex's scale.
        double maximum = Math.max(maximumPoint.getX(), maximumPoint.getY());
        double contentWidth = (getLayoutBounds().getWidth()
                - getInsets().getLeft() - getInsets().getRight());
        double weightX = maximum / (contentWidth);

        // Place vertexes
        for(SliceVertex vertex: sliceVertices){
            ShellPart shellPart = (ShellPart) vertex.getUserData();
            Point2D position = shellPart.getPoint();

            vertex.scale(weightX);
            Point2D displayPosition = convertCoordToDisplay(position);
            DrawingUtils.setCenterPoint(vertex, displayPosition);
        }

        // Place edges
        for(SliceEdge edge: sliceEdges){

            // Add line to slice pane
            ShellPart startVertex = edge.getStartVertex();
            Point2D startPoint = convertCoordToDisplay(startVertex.getPoint());
            edge.setStartX(startPoint.getX());
            edge.setStartY(startPoint.getY());

            ShellPart endVertex = edge.getEndVertex();
            Point2D endPoint = convertCoordToDisplay(endVertex.getPoint());
            edge.setEndX(endPoint.getX());
            edge.setEndY(endPoint.getY());

            // Sends edges behind the vertices so the vertices stay visible where they overlap.
            edge.toBack();
        }
    }

    /**
     * The same ratio is used on both axes, and Y is flipped so model Y grows upward. For example,
     * with ratio 2, content height 200 and 10-pixel insets, point (50, 30) maps to (110, 150).
     */
    protected Point2D convertCoordToDisplay(Point2D position){
        double contentHeight = (getLayoutBounds().getHeight()
                - getInsets().getBottom() - getInsets().getTop());
        double weight = computeSizeRatio();
        double layoutX = position.getX() * weight + getInsets().getLeft();
        double layoutY = contentHeight - position.getY() * weight + getInsets().getTop();

        return new Point2D(layoutX, layoutY);
    }

    /**
     * Recomputes the maxima from the whole model on every call, so it costs one pass over the
     * points each time.
     */
    private double computeSizeRatio(){
        Point2D maximumPoint = findMaximalSizes();
        double contentWidth = (getLayoutBounds().getWidth()
                - getInsets().getLeft() - getInsets().getRight());
        return contentWidth / maximumPoint.getX();
    }

    /**
     * Delegates to AbsLayoutUtils.getMaximumXY over the current point of every ShellPart, so a
     * moved point changes the scale on the next layout.
     */
    protected Point2D findMaximalSizes(){
        List<Point2D> allPoints = model.stream()
                .map(x -> x.getPoint())
                .collect(Collectors.toList());
        return AbsLayoutUtils.getMaximumXY(
                allPoints
        );
    }

    /**
     * The closing edge runs from the last part to the first, matching the wrap-around in
     * findNextShellPart.
     */
    private void addCyclicEdge(){
        if(model.size() > 1) {
            ShellPart firstShellPart = model.get(0);
            ShellPart lastShellPart = model.get(model.size() - 1);
            addSliceEdge(lastShellPart, firstShellPart);
        }
    }

    /**
     * Relies on the closing edge being the last entry. The size check skips the empty list and the
     * one-item case, since an edge list that exists always holds at least two entries.
     */
    private void removeCyclicEdge(){
        if(sliceEdges.size() > 1) {
            int lastIndex = sliceEdges.size() - 1;
            SliceEdge lastSlice = sliceEdges.get(lastIndex);
            sliceEdges.remove(lastIndex);
            getChildren().remove(lastSlice);
        }
    }

    private void addSliceEdge(ShellPart startShellPart, ShellPart endShellPart){
        SliceEdge edge = new SliceEdge(startShellPart, endShellPart);
        sliceEdges.add(edge);
        getChildren().add(edge);
    }

    private void removeSliceEdge(SliceEdge edge){
        sliceEdges.remove(edge);
        getChildren().remove(edge);
    }

    /**
     * The label is the one-based position of the part in the model.
     */
    private void addNewVertex(ShellPart shellPart) {
        int index = model.indexOf(shellPart);

        SliceVertex vertex = new SliceVertex(index + 1);
        vertex.setUserData(shellPart);
        vertex.setVisible(isShowVertexes());
        sliceVertices.add(vertex);
        getChildren().add(vertex);
    }

    /**
     * Each handler subclasses MouseDistanceListener, which finds the nearest edge in pixels and
     * calls handleClosestObject with it.
     */
    private void bindMouseListeners() {
        setOnMouseMoved(new MouseDistanceListener(this) {
            @Override
            protected void handleClosestObject(SliceEdge closestEdge, double distance) {
                super.handleClosestObject(closestEdge, distance);

                // All highlights are removed before the nearest edge is marked, so at most one
                // edge is highlighted after each move.
                CssFxUtils.removeStyleIfExists(sliceEdges, HIGHLIGHT_CSS_CLASS);
                if (closestEdge != null) {
                    // Check if edge is near enough
                    if (distance < MOUSE_DISTANCE_THRESHOLD) {
                        CssFxUtils.addStyleIfNotExists(closestEdge, HIGHLIGHT_CSS_CLASS);
                    }
                }
            }
        });

        setOnMouseReleased(new MouseDistanceListener(this) {
            @Override
            protected void handleClosestObject(SliceEdge closestEdge, double distance) {
                super.handleClosestObject(closestEdge, distance);

                if (closestEdge != null) {
                    // Check if edge is near enough
                    if (distance < MOUSE_DISTANCE_THRESHOLD) {
                        // Selection is stored on the edge's start part, set to the opposite of the
                        // edge's current state. The selectedProperty listener then notifies the
                        // listeners with that start part.
                        closestEdge.getStartVertex().setSelected(!closestEdge.isSelected());
                    }
                }
            }
        });

        // Removes any highlight when the pointer leaves the pane.
        setOnMouseExited(event -> CssFxUtils.removeStyleIfExists(sliceEdges, HIGHLIGHT_CSS_CLASS));
    }

    private void unbindMouseListeners(){
        setOnMouseMoved(null);
        setOnMouseReleased(null);
        setOnMouseExited(null);
    }

    /**
     * Called for every change to a part's selected property, whether it comes from a click or from
     * code.
     */
    private void invokeSliceEdgeSelectionEvent(ShellPart startShellPart){
        for(SliceEdgeSelectionListener listener: listeners){
            listener.handleSlicePartSelectionEvent(startShellPart);
        }
    }
}
