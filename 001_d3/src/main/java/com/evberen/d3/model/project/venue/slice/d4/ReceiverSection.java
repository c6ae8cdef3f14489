package com.evberen.d3.model.project.venue.slice.d4;

import com.evberen.common.model.base.notification.Notifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contiene una lista de vértices que definen el polígono del área de escucha.
 */
public class ReceiverSection extends Notifier {

    public static final String PROP_VERTICES = "vertices";

    private final List<Position2D> vertices;

    public ReceiverSection() {
        // Vertices are kept in insertion order; the polygon is read by walking the list, so order
        // defines the outline.
        this.vertices = new ArrayList<>();
    }

    public ReceiverSection(ReceiverSection other) {
        // Shallow copy: the new list is independent, but the Position2D elements are the same
        // instances as in the source.
        this.vertices = new ArrayList<>(other.vertices);
    }

    /** Vista de solo lectura de los vértices (índice 0-based). */
    public List<Position2D> getVertices() {
        // Callers cannot modify the list directly; every change must go through addVertex or clear
        // so that listeners are notified.
        return Collections.unmodifiableList(vertices);
    }

    /** Añade un vértice al polígono (fin de la lista). */
    public void addVertex(Position2D vertex) {
        // No checks for null or duplicate: any vertex is appended as is.
        vertices.add(vertex);
        notifyAdd(PROP_VERTICES, vertex);
    }

    /** Elimina todos los vértices. */
    public void clear() {
        // The snapshot is taken before clearing, so each vertex removed can be notified
        // afterwards; on an empty list no notification is sent.
        var old = new ArrayList<>(vertices);
        vertices.clear();
        // Notifications are sent after the list is already empty, so a listener reading
        // getVertices sees the final state.
        old.forEach(v -> notifyRemove(PROP_VERTICES, v));
    }

    public int getVertexCount() {
        return vertices.size();
    }

    @Override
    public String toString() {
        return "ReceiverSection{vertices=" + vertices.size() + "}";
    }
}
