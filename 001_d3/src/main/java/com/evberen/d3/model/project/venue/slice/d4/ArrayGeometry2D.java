package com.evberen.d3.model.project.venue.slice.d4;

import com.evberen.common.model.base.notification.Notifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 2D projection of the array geometry onto the slice plane.
 *
 * <p>Contains the projected cabinet faces (as lists of projected vertex positions) and
 * edge line segments.
 */
public class ArrayGeometry2D extends Notifier {

    public static final String PROP_FACES = "faces";
    public static final String PROP_EDGES = "edges";

    /** Projected cabinet face outlines (each inner list is a face's vertex positions). */
    private final List<List<Position2D>> faces;

    /** Edge line segments. */
    private final List<LineSegment2D> edges;

    /** Creates an empty array geometry. */
    public ArrayGeometry2D() {
        this.faces = new ArrayList<>();
        this.edges = new ArrayList<>();
    }

    /**
     * Copy constructor.
     *
     * @param original the geometry to copy
     */
    public ArrayGeometry2D(ArrayGeometry2D original) {
        // Each face list is copied on its own, so adding to a copy's face never changes the
        // original's; the positions themselves are shared.
        this.faces = new ArrayList<>();
        for (List<Position2D> face : original.faces) {
            this.faces.add(new ArrayList<>(face));
        }
        // Edges are shared by reference, which is enough only because LineSegment2D is immutable.
        this.edges = new ArrayList<>(original.edges);
    }

    /**
     * Returns the projected face outlines.
     *
     * @return unmodifiable list of faces, each face is a list of vertex positions
     */
    public List<List<Position2D>> getFaces() {
        return Collections.unmodifiableList(faces);
    }

    /**
     * Adds a projected face outline.
     *
     * @param faceVertices the vertex positions of the face
     */
    public void addFace(List<Position2D> faceVertices) {
        // The face is stored as a copy, so later changes to the caller's list are not seen;
        // listeners get the caller's list, not the stored copy.
        faces.add(new ArrayList<>(faceVertices));
        notifyAdd(PROP_FACES, faceVertices);
    }

    /** Clears all face outlines. */
    public void clearFaces() {
        // A snapshot is taken before clearing so that one remove event fires per face after the
        // list is already empty.
        List<List<Position2D>> old = new ArrayList<>(faces);
        faces.clear();
        old.forEach(f -> notifyRemove(PROP_FACES, f));
    }

    /**
     * Returns the edge segments.
     *
     * @return unmodifiable list of edge segments
     */
    public List<LineSegment2D> getEdges() {
        return Collections.unmodifiableList(edges);
    }

    /**
     * Adds an edge segment.
     *
     * @param edge the edge to add
     */
    public void addEdge(LineSegment2D edge) {
        edges.add(edge);
        notifyAdd(PROP_EDGES, edge);
    }

    /** Clears all edge segments. */
    public void clearEdges() {
        // Same pattern as clearFaces: snapshot, clear, then one remove event per edge.
        List<LineSegment2D> old = new ArrayList<>(edges);
        edges.clear();
        old.forEach(e -> notifyRemove(PROP_EDGES, e));
    }

    /** Clears all geometry. */
    public void clear() {
        // Faces are cleared before edges, so listeners see all face removals first.
        clearFaces();
        clearEdges();
    }

    @Override
    public String toString() {
        return "ArrayGeometry2D{faces=" + faces.size() + ", edges=" + edges.size() + "}";
    }
}
