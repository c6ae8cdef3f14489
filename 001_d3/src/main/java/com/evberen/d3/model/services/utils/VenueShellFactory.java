package com.evberen.d3.model.services.utils;

import com.evberen.common.model.factory.AbstractModelFactory;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.Hole;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.project.venue.shell.base.FaceCreationOrigin;

import java.util.Collection;

import javafx.geometry.Point3D;

public final class VenueShellFactory extends AbstractModelFactory {

    /**
     * These keys select name sequences. Faces and quad faces share FACES_NAME, so they are
     * numbered from one common sequence.
     */
    public static final String FACES_NAME = "faces";
    public static final String VERTICES_NAME = "vertices";
    public static final String HOLES_NAME = "holes";
    public static final String GROUPS_NAME = "groups";
    public static final String LAYERS_NAME = "layers";


    /**
     * Return a new vertex.
     * @return New Vertex
     */
    public Vertex createVertex() {
        Vertex vertex = new Vertex(getNextUniqueId());
        // This uses the literal "vertices", which equals VERTICES_NAME. Changing one without the
        // other would split the sequence.
        String name = nextDefaultName("vertices");
        vertex.setName(name);
        // New vertices start hidden.
        vertex.setVisible(false);
        return vertex;
    }

    /**
     * Return a new vertex (x, y, z) from coordinates. Returns the new instance
     */
    public Vertex createVertex(double x, double y, double z) {
        // This calls the no-argument overload, so every vertex created here also uses up a name
        // from the vertex sequence.
        Vertex result = createVertex();
        result.setX(x);
        result.setY(y);
        result.setZ(z);
        return result;
    }

    /**
     * Return a new vertex from point. Returns the new instance
     */
    public Vertex createVertex(Point3D point) {
        return createVertex(point.getX(), point.getY(), point.getZ());
    }

    public Face createFace() {
        Face face = new Face(getNextUniqueId());
        face.setCreationOrigin(FaceCreationOrigin.NATIVE);
        String name = nextDefaultName(FACES_NAME);
        face.setName(name);
        return face;
    }

    /**
     * Create and return a new face from a 1D array of coordinates: [ Point0{x, y, z}, Point1{x, y, z}, ...]
     * @param outerVertexes Outer vertexes
     * @return New Face instance
     */
    public Face createFace(double... outerVertexes) {
        // The length must be a multiple of 3, and this is checked only when assertions are
        // enabled. Without assertions, a trailing remainder is dropped by the integer division,
        // e.g. a length of 7 gives 2 vertices.
        assert (outerVertexes.length % 3 == 0); // Length is a multiple of 3
        Face result = createFace();
        final int numVertices = outerVertexes.length / 3;
        for (int i = 0; i < numVertices; i++) {
            // Point i sits at offsets 3i, 3i+1 and 3i+2. For example, i = 2 reads indices 6, 7 and
            // 8.
            double x = outerVertexes[3 * i];
            double y = outerVertexes[3 * i + 1];
            double z = outerVertexes[3 * i + 2];
            Vertex vertex = createVertex(x, y, z);
            result.addChild(vertex);
        }
        return result;
    }

    /**
     * Create and return a new face from a 2D array of coordinates: [[x, y, z], [x, y, z], ...]
     * @param outerVertexes Outer vertexes
     * @return New Face instance
     */
    public Face createFace(double[][] outerVertexes) {
        Face result = createFace();
        for (int i = 0; i < outerVertexes.length; i++) {
            // Each row must hold at least 3 values. A shorter row throws
            // ArrayIndexOutOfBoundsException, and values past index 2 are ignored.
            double x = outerVertexes[i][0];
            double y = outerVertexes[i][1];
            double z = outerVertexes[i][2];
            Vertex vertex = createVertex(x, y, z);
            result.addChild(vertex);
        }
        return result;
    }

    /**
     * Return a new face from existing vertexes. Returns the new Face instance
     * @param outerVertexes List of existing vertexes
     * @return New Face instance
     */
    public Face createFace(Vertex... outerVertexes) {
        Face result = createFace();
        // Existing vertices are attached as given. No new vertices are created or named here.
        result.addChildren(outerVertexes);
        return result;
    }

    /**
     * Return a new face from existing vertexes. Returns the new Face instance
     * @param outerVertexes List of existing vertexes
     * @return New Face instance
     */
    public Face createFace(Collection<Vertex> outerVertexes) {
        Face result = createFace();
        result.addChildren(outerVertexes);
        return result;
    }

    public QuadFace createQuadFace() {
        QuadFace result = new QuadFace(getNextUniqueId());
        // Quad faces default to a centre origin point.
        result.setOriginPoint(QuadFace.OriginPoint.CENTER);
        result.setCreationOrigin(FaceCreationOrigin.NATIVE);
        String name = nextDefaultName(FACES_NAME);
        result.setName(name);
        return result;
    }

    public Hole createHole() {
        Hole hole = new Hole(getNextUniqueId());
        String name = nextDefaultName(HOLES_NAME);
        hole.setName(name);
        return hole;
    }

    /**
     * Return a new hole from inner vertex. Return new instance
     * @param innerVertices List of existing vertexes
     * @return New hole instance
     */
    public Hole createHole(Collection<Vertex> innerVertices) {
        Hole result = createHole();
        result.addChildren(innerVertices);
        return result;
    }

    public Group createGroup() {
        Group group = new Group(getNextUniqueId());
        String name = nextDefaultName(GROUPS_NAME);
        group.setName(name);
        return group;
    }

    public Layer createLayer(String name) {
        Layer layer = new Layer(getNextUniqueId());
        // Every new layer gets the fixed grey color "#AAAAAA". Its name comes from the caller
        // rather than from a name sequence.
        layer.setColor("#AAAAAA");
        layer.setName(name);
        return layer;
    }
}
