/*
 * Keeps a user-defined section as two parallel lists, one of vertices and one of segments. Segment
 * i runs from vertex i to the next vertex, and the last segment wraps back to the first vertex, so
 * the outline is closed. Each change goes through an add, insert or remove method that first
 * updates the list and then notifies with that list's key and the element. The two lists are not
 * kept in step automatically, so callers must add, insert or remove the matching vertex and
 * segment themselves. After vertices are reordered, renumberVertices rewrites each vertex number
 * from its list position.
 */
package com.evberen.d3.model.project.venue.slice.d4;

import com.evberen.common.model.base.notification.Notifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sección definida por el usuario.
 *
 * Segmentos y vértices se almacenan en listas paralelas indexadas desde 0.
 * El segmento i une el vértice i con el vértice (i+1) % vertexCount.
 */
public class UserSection extends Notifier {

    public static final String PROP_VERTICES = "vertices";
    public static final String PROP_SEGMENTS = "segments";

    private final List<UserSectionVertex> vertices;
    private final List<UserSectionSegment> segments;

    public UserSection() {
        this.vertices = new ArrayList<>();
        this.segments = new ArrayList<>();
    }

    /**
     * Every element is copied through its own copy constructor and added through
     * addVertex/addSegment, so the new section owns separate element objects and sends one add
     * notification per element.
     */
    public UserSection(UserSection other) {
        this.vertices = new ArrayList<>();
        this.segments = new ArrayList<>();
        for (var v : other.vertices)  addVertex(new UserSectionVertex(v));
        for (var s : other.segments)  addSegment(new UserSectionSegment(s));
    }

    /**
     * The read-only views force all changes through the methods below, which keeps every mutation
     * paired with a notification.
     */
    public List<UserSectionVertex>  getVertices() { return Collections.unmodifiableList(vertices); }
    public List<UserSectionSegment> getSegments()  { return Collections.unmodifiableList(segments); }
    public int getVertexCount()  { return vertices.size(); }
    public int getSegmentCount() { return segments.size(); }
    public UserSectionVertex  getVertex(int i)  { return vertices.get(i); }
    public UserSectionSegment getSegment(int i) { return segments.get(i); }

    public void addVertex(UserSectionVertex v) {
        vertices.add(v);
        notifyAdd(PROP_VERTICES, v);
    }

    /**
     * Inserting shifts later vertices up by one: inserting at index 1 into a list of three puts
     * the new vertex at 1 and moves the old ones at 1 and 2 to 2 and 3. Their numbers stay
     * unchanged until renumberVertices is called.
     */
    public void insertVertex(int index, UserSectionVertex v) {
        vertices.add(index, v);
        notifyAdd(PROP_VERTICES, v);
    }

    public void removeVertex(int index) {
        // List.remove(int) returns the removed element, and that element is what the notification
        // reports. An index outside 0..size-1 throws IndexOutOfBoundsException before any
        // notification.
        var removed = vertices.remove(index);
        notifyRemove(PROP_VERTICES, removed);
    }

    public void addSegment(UserSectionSegment s) {
        segments.add(s);
        notifyAdd(PROP_SEGMENTS, s);
    }

    public void insertSegment(int index, UserSectionSegment s) {
        segments.add(index, s);
        notifyAdd(PROP_SEGMENTS, s);
    }

    public void removeSegment(int index) {
        var removed = segments.remove(index);
        notifyRemove(PROP_SEGMENTS, removed);
    }

    /** Renumera vértices 1..N según su posición actual en la lista. */
    public void renumberVertices() {
        // Numbers are 1-based, so three vertices get 1, 2 and 3. Each setNumber call sends its own
        // notification.
        for (int i = 0; i < vertices.size(); i++) {
            vertices.get(i).setNumber(i + 1);
        }
    }

    /** Posición de inicio del segmento idx. */
    public Position2D getSegmentStart(int idx) {
        var v = vertices.get(idx);
        return new Position2D(v.getX(), v.getZ());
    }

    /** Posición de fin del segmento idx (vértice siguiente). */
    public Position2D getSegmentEnd(int idx) {
        // The modulo wraps the last segment back to vertex 0: with four vertices, segment 3 ends
        // at vertex 0. With an empty vertex list, the modulo by zero throws ArithmeticException.
        var v = vertices.get((idx + 1) % vertices.size());
        return new Position2D(v.getX(), v.getZ());
    }

    @Override
    public String toString() {
        return "UserSection{vertices=" + vertices.size() + ", segments=" + segments.size() + "}";
    }
}
