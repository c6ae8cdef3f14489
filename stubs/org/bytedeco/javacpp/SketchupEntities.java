// Stand-in for the object model inside the SketchUp C SDK (the native library behind the JavaCPP
// binding org.bytedeco.javacpp.sketchup): models, entities, faces with loops, groups, component
// definitions and instances, layers, materials and attribute dictionaries, as plain Java objects.
// It is not the SketchUp SDK and reads no real .skp files.
package org.bytedeco.javacpp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The entity model of the stand-in SDK. Runtime ids and persistent ids come from thread-safe counters;
 * there is no other global state.
 */
final class SketchupEntities {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final AtomicLong NEXT_PID = new AtomicLong();

    private SketchupEntities() {
    }

    /** Keeps new persistent ids above every id read from a file. */
    static void reservePid(long pid) {
        NEXT_PID.accumulateAndGet(pid, Math::max);
    }

    static double[] identity() {
        double[] m = new double[16];
        m[0] = m[5] = m[10] = m[15] = 1;
        return m;
    }

    abstract static class Entity {
        final int id = NEXT_ID.incrementAndGet();
        long pid = NEXT_PID.incrementAndGet();
        final Map<String, Dictionary> dictionaries = new LinkedHashMap<>();

        /** The dictionary of that name, created when missing and create is set; else null. */
        Dictionary dictionary(String name, boolean create) {
            Dictionary dict = dictionaries.get(name);
            if (dict == null && create) {
                dict = new Dictionary(name);
                dictionaries.put(name, dict);
            }
            return dict;
        }
    }

    abstract static class DrawingElement extends Entity {
        Layer layer;
        Entities parent;

        Model model() {
            return parent == null ? null : parent.model();
        }

        /** The own layer, else the default layer of the model holding the element, else null. */
        Layer effectiveLayer() {
            if (layer != null) {
                return layer;
            }
            Model model = model();
            return model == null || model.layers.isEmpty() ? null : model.layers.get(0);
        }
    }

    /** The live child lists of a model, group or component definition. */
    static final class Entities {
        final Object owner;
        final List<Face> faces = new ArrayList<>();
        final List<Group> groups = new ArrayList<>();
        final List<Instance> instances = new ArrayList<>();

        Entities(Object owner) {
            this.owner = owner;
        }

        Model model() {
            if (owner instanceof Model) {
                return (Model) owner;
            }
            return owner instanceof DrawingElement ? ((DrawingElement) owner).model() : null;
        }

        void add(DrawingElement element) {
            if (element.parent != null && element.parent != this) {
                element.parent.faces.remove(element);
                element.parent.groups.remove(element);
                element.parent.instances.remove(element);
            }
            if (element.parent != this) {
                element.parent = this;
                if (element instanceof Face) {
                    faces.add((Face) element);
                } else if (element instanceof Group) {
                    groups.add((Group) element);
                } else {
                    instances.add((Instance) element);
                }
            }
        }
    }

    static final class Model {
        String name = "";
        final Entities entities = new Entities(this);
        final List<Layer> layers = new ArrayList<>();
        final List<Definition> definitions = new ArrayList<>();
        final Map<String, Dictionary> dictionaries = new LinkedHashMap<>();

        /** A new model has the default layer "Layer0"; a loaded one gets its layers from the file. */
        Model(boolean withDefaultLayer) {
            if (withDefaultLayer) {
                addDefaultLayer();
            }
        }

        /** Adds "Layer0" in light grey. */
        void addDefaultLayer() {
            Layer layer0 = new Layer();
            layer0.material.red = layer0.material.green = layer0.material.blue = (byte) 0xB2;
            addLayer(layer0);
        }

        /** Adds a layer once; a blank name becomes "Layer<n>" and a taken name gets a number appended. */
        void addLayer(Layer layer) {
            if (layers.contains(layer)) {
                return;
            }
            String base = layer.name.isEmpty() ? "Layer" : layer.name;
            String name = layer.name.isEmpty() ? base + layers.size() : base;
            for (int n = 1; hasLayer(name); n++) {
                name = base + n;
            }
            layer.name = name;
            layer.material.name = name;
            layers.add(layer);
        }

        private boolean hasLayer(String name) {
            return layers.stream().anyMatch(l -> l.name.equals(name));
        }
    }

    static final class Layer extends Entity {
        String name = "";
        boolean visible = true;
        final Material material = new Material();

        /** A new layer gets a colour of its own: hues spread by the golden angle over the runtime id. */
        Layer() {
            double h = (id * 0.618033988749895) % 1.0 * 6;
            double f = h - Math.floor(h);
            double v = 230;
            double p = v * 0.55;
            double q = v * (1 - 0.45 * f);
            double t = v * (1 - 0.45 * (1 - f));
            double[][] rgb = {{v, t, p}, {q, v, p}, {p, v, t}, {p, q, v}, {t, p, v}, {v, p, q}};
            double[] c = rgb[(int) h % 6];
            material.red = (byte) Math.round(c[0]);
            material.green = (byte) Math.round(c[1]);
            material.blue = (byte) Math.round(c[2]);
        }
    }

    static final class Material extends Entity {
        String name = "";
        byte red;
        byte green;
        byte blue;
        byte alpha = (byte) 0xFF;
    }

    static final class Dictionary extends Entity {
        final String name;
        /** Values are String, Integer, Double or Boolean. */
        final Map<String, Object> values = new LinkedHashMap<>();

        Dictionary(String name) {
            this.name = name;
        }
    }

    static final class Vertex extends Entity {
        final double x;
        final double y;
        final double z;

        Vertex(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * An edge here always belongs to exactly one face. SketchUp also has free edges, and edges
     * shared by several faces.
     */
    static final class Edge extends DrawingElement {
        final Face face;
        final Vertex start;
        final Vertex end;

        Edge(Face face, Vertex start, Vertex end) {
            this.face = face;
            this.start = start;
            this.end = end;
        }

        @Override
        Model model() {
            return face.model();
        }

        @Override
        Layer effectiveLayer() {
            return layer != null ? layer : face.effectiveLayer();
        }
    }

    /** A closed loop: edge i runs from vertex i to vertex i + 1 (the last one back to vertex 0). */
    static final class Loop extends Entity {
        final List<Vertex> vertices = new ArrayList<>();
        final List<Edge> edges = new ArrayList<>();

        /**
         * Each loop makes its own vertices and edges, so faces that touch share none of them. In
         * SketchUp, adjacent faces share their edges and vertices.
         */
        Loop(Face face, double[] points) {
            for (int i = 0; i + 2 < points.length; i += 3) {
                vertices.add(new Vertex(points[i], points[i + 1], points[i + 2]));
            }
            for (int i = 0; i < vertices.size(); i++) {
                edges.add(new Edge(face, vertices.get(i), vertices.get((i + 1) % vertices.size())));
            }
        }

        double[] points() {
            double[] points = new double[3 * vertices.size()];
            for (int i = 0; i < vertices.size(); i++) {
                Vertex v = vertices.get(i);
                points[3 * i] = v.x;
                points[3 * i + 1] = v.y;
                points[3 * i + 2] = v.z;
            }
            return points;
        }
    }

    static final class Face extends DrawingElement {
        Loop outer;
        final List<Loop> inner = new ArrayList<>();

        Face(double[] outerPoints) {
            outer = new Loop(this, outerPoints);
        }

        List<Edge> edges() {
            List<Edge> edges = new ArrayList<>(outer.edges);
            inner.forEach(loop -> edges.addAll(loop.edges));
            return edges;
        }
    }

    static final class Group extends DrawingElement {
        String name = "";
        double[] transform = identity();
        final Entities entities = new Entities(this);
    }

    static final class Definition extends DrawingElement {
        final Model owner;
        String name = "";
        final Entities entities = new Entities(this);

        Definition(Model owner) {
            this.owner = owner;
        }

        @Override
        Model model() {
            return owner;
        }
    }

    static final class Instance extends DrawingElement {
        final Definition definition;
        String name = "";
        double[] transform = identity();

        Instance(Definition definition) {
            this.definition = definition;
        }
    }

    /** The value holder behind SUTypedValueRef; empty until a value is set. */
    static final class TypedValue {
        Object value;
    }

    /** The string object behind SUStringRef. */
    static final class Text {
        String value = "";
    }

    /** The vertex indices collected by SULoopInputAddVertexIndex. */
    static final class LoopInput {
        final List<Long> indices = new ArrayList<>();
    }

    /** A face's triangulation: xyz per vertex (inches), 3 indices per triangle, stq and normal per vertex. */
    static final class Mesh {
        final double[] vertices;
        final long[] indices;
        final double[] stq;
        final double[] normals;

        Mesh(double[] vertices, long[] indices, double[] stq, double[] normals) {
            this.vertices = vertices;
            this.indices = indices;
            this.stq = stq;
            this.normals = normals;
        }
    }
}
