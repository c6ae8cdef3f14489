// Stand-in for org.bytedeco.javacpp.sketchup, the JavaCPP binding of the SketchUp C SDK: the same
// class with the nested SU*Ref / SUPoint3D / SUVector3D / SUTransformation / SUColor types and the static
// SU* functions the project calls, in plain Java over an in-memory entity model (SketchupEntities,
// SketchupGeometry) that saves and loads a text format of its own (SketchupFile). It is not the SketchUp
// SDK: it cannot read real .skp files and says so with an SDK error code.
package org.bytedeco.javacpp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.bytedeco.javacpp.SketchupEntities.Definition;
import org.bytedeco.javacpp.SketchupEntities.Dictionary;
import org.bytedeco.javacpp.SketchupEntities.DrawingElement;
import org.bytedeco.javacpp.SketchupEntities.Edge;
import org.bytedeco.javacpp.SketchupEntities.Entities;
import org.bytedeco.javacpp.SketchupEntities.Entity;
import org.bytedeco.javacpp.SketchupEntities.Face;
import org.bytedeco.javacpp.SketchupEntities.Group;
import org.bytedeco.javacpp.SketchupEntities.Instance;
import org.bytedeco.javacpp.SketchupEntities.Layer;
import org.bytedeco.javacpp.SketchupEntities.Loop;
import org.bytedeco.javacpp.SketchupEntities.LoopInput;
import org.bytedeco.javacpp.SketchupEntities.Material;
import org.bytedeco.javacpp.SketchupEntities.Mesh;
import org.bytedeco.javacpp.SketchupEntities.Model;
import org.bytedeco.javacpp.SketchupEntities.Text;
import org.bytedeco.javacpp.SketchupEntities.TypedValue;
import org.bytedeco.javacpp.SketchupEntities.Vertex;

/**
 * The SU* functions return the SDK's SUResult codes. Every SU*Ref keeps its objects in a Java slot array
 * instead of native memory (its address stays 0): {@code new XRef()} has one slot, {@code new XRef(n)}
 * max(n, 1) slots, {@code new XRef(p)} a copy of the element p is positioned on, and {@code position(i)}
 * moves on the same object. Arrays passed to the functions are read and written from their position.
 */
public class sketchup {

    public static final int SU_ERROR_NONE = 0;
    public static final int SU_ERROR_NULL_POINTER_INPUT = 1;
    public static final int SU_ERROR_INVALID_INPUT = 2;
    public static final int SU_ERROR_NULL_POINTER_OUTPUT = 3;
    public static final int SU_ERROR_INVALID_OUTPUT = 4;
    /**
     * Some SDK result codes, among them SU_ERROR_OVERWRITE_VALID (5), are not defined here, so no
     * function of this stub ever returns them.
     */
    public static final int SU_ERROR_GENERIC = 6;
    public static final int SU_ERROR_SERIALIZATION = 7;
    public static final int SU_ERROR_OUT_OF_RANGE = 8;
    public static final int SU_ERROR_NO_DATA = 9;
    public static final int SU_ERROR_INSUFFICIENT_SIZE = 10;
    public static final int SU_ERROR_MODEL_INVALID = 12;
    public static final int SU_ERROR_MODEL_VERSION = 13;
    public static final int SU_ERROR_DUPLICATE = 15;
    public static final int SU_ERROR_UNSUPPORTED = 17;

    /** Major and minor version reported by SUGetAPIVersion: 0 marks the stand-in, the minor its file format. */
    static final int API_MAJOR = 0;

    /** Base of the reference types: slots for the referenced objects instead of native memory. */
    abstract static class Slots extends Pointer {
        final Object[] slots;

        Slots(long n) {
            slots = new Object[(int) Math.max(n, 1)];
        }

        Slots(Pointer p) {
            this(1);
            slots[0] = p instanceof Slots ? ((Slots) p).get(0) : null;
        }

        /** The object i elements after the current position, or null outside the array. */
        Object get(long i) {
            long k = position + i;
            return k >= 0 && k < slots.length ? slots[(int) k] : null;
        }

        void set(long i, Object value) {
            long k = position + i;
            if (k < 0 || k >= slots.length) {
                throw new Fail(SU_ERROR_INSUFFICIENT_SIZE);
            }
            slots[(int) k] = value;
        }

        @Override
        public boolean equals(Object obj) {
            // Two refs of the same class are equal when they hold the same object at their current
            // position. JavaCPP's Pointer compares native addresses instead, and here every
            // address stays 0.
            return obj != null && obj.getClass() == getClass() && ((Slots) obj).get(0) == get(0);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(get(0));
        }
    }

    public static class SUModelRef extends Slots {
        public SUModelRef() { super(1); }
        public SUModelRef(long n) { super(n); }
        public SUModelRef(Pointer p) { super(p); }
        @Override public SUModelRef position(long position) { return super.position(position); }
    }

    public static class SUEntitiesRef extends Slots {
        public SUEntitiesRef() { super(1); }
        public SUEntitiesRef(long n) { super(n); }
        public SUEntitiesRef(Pointer p) { super(p); }
        @Override public SUEntitiesRef position(long position) { return super.position(position); }
    }

    public static class SUEntityRef extends Slots {
        public SUEntityRef() { super(1); }
        public SUEntityRef(long n) { super(n); }
        public SUEntityRef(Pointer p) { super(p); }
        @Override public SUEntityRef position(long position) { return super.position(position); }
    }

    public static class SUDrawingElementRef extends Slots {
        public SUDrawingElementRef() { super(1); }
        public SUDrawingElementRef(long n) { super(n); }
        public SUDrawingElementRef(Pointer p) { super(p); }
        @Override public SUDrawingElementRef position(long position) { return super.position(position); }
    }

    public static class SUGroupRef extends Slots {
        public SUGroupRef() { super(1); }
        public SUGroupRef(long n) { super(n); }
        public SUGroupRef(Pointer p) { super(p); }
        @Override public SUGroupRef position(long position) { return super.position(position); }
    }

    public static class SUFaceRef extends Slots {
        public SUFaceRef() { super(1); }
        public SUFaceRef(long n) { super(n); }
        public SUFaceRef(Pointer p) { super(p); }
        @Override public SUFaceRef position(long position) { return super.position(position); }
    }

    public static class SUComponentInstanceRef extends Slots {
        public SUComponentInstanceRef() { super(1); }
        public SUComponentInstanceRef(long n) { super(n); }
        public SUComponentInstanceRef(Pointer p) { super(p); }
        @Override public SUComponentInstanceRef position(long position) { return super.position(position); }
    }

    public static class SUComponentDefinitionRef extends Slots {
        public SUComponentDefinitionRef() { super(1); }
        public SUComponentDefinitionRef(long n) { super(n); }
        public SUComponentDefinitionRef(Pointer p) { super(p); }
        @Override public SUComponentDefinitionRef position(long position) { return super.position(position); }
    }

    public static class SULayerRef extends Slots {
        public SULayerRef() { super(1); }
        public SULayerRef(long n) { super(n); }
        public SULayerRef(Pointer p) { super(p); }
        @Override public SULayerRef position(long position) { return super.position(position); }
    }

    public static class SUMaterialRef extends Slots {
        public SUMaterialRef() { super(1); }
        public SUMaterialRef(long n) { super(n); }
        public SUMaterialRef(Pointer p) { super(p); }
        @Override public SUMaterialRef position(long position) { return super.position(position); }
    }

    public static class SUAttributeDictionaryRef extends Slots {
        public SUAttributeDictionaryRef() { super(1); }
        public SUAttributeDictionaryRef(long n) { super(n); }
        public SUAttributeDictionaryRef(Pointer p) { super(p); }
        @Override public SUAttributeDictionaryRef position(long position) { return super.position(position); }
    }

    public static class SUTypedValueRef extends Slots {
        public SUTypedValueRef() { super(1); }
        public SUTypedValueRef(long n) { super(n); }
        public SUTypedValueRef(Pointer p) { super(p); }
        @Override public SUTypedValueRef position(long position) { return super.position(position); }
    }

    public static class SUStringRef extends Slots {
        public SUStringRef() { super(1); }
        public SUStringRef(long n) { super(n); }
        public SUStringRef(Pointer p) { super(p); }
        @Override public SUStringRef position(long position) { return super.position(position); }
    }

    public static class SULoopRef extends Slots {
        public SULoopRef() { super(1); }
        public SULoopRef(long n) { super(n); }
        public SULoopRef(Pointer p) { super(p); }
        @Override public SULoopRef position(long position) { return super.position(position); }
    }

    public static class SULoopInputRef extends Slots {
        public SULoopInputRef() { super(1); }
        public SULoopInputRef(long n) { super(n); }
        public SULoopInputRef(Pointer p) { super(p); }
        @Override public SULoopInputRef position(long position) { return super.position(position); }
    }

    public static class SUEdgeRef extends Slots {
        public SUEdgeRef() { super(1); }
        public SUEdgeRef(long n) { super(n); }
        public SUEdgeRef(Pointer p) { super(p); }
        @Override public SUEdgeRef position(long position) { return super.position(position); }
    }

    public static class SUVertexRef extends Slots {
        public SUVertexRef() { super(1); }
        public SUVertexRef(long n) { super(n); }
        public SUVertexRef(Pointer p) { super(p); }
        @Override public SUVertexRef position(long position) { return super.position(position); }
    }

    public static class SUMeshHelperRef extends Slots {
        public SUMeshHelperRef() { super(1); }
        public SUMeshHelperRef(long n) { super(n); }
        public SUMeshHelperRef(Pointer p) { super(p); }
        @Override public SUMeshHelperRef position(long position) { return super.position(position); }
    }

    /** Base of SUPoint3D and SUVector3D: x, y, z per element. */
    abstract static class Triples extends Pointer {
        final double[] xyz;

        Triples(long n) {
            xyz = new double[3 * (int) Math.max(n, 1)];
        }

        double at(int axis) {
            return xyz[(int) (3 * position) + axis];
        }

        void put(long i, double[] source, int from) {
            if (position + i >= xyz.length / 3) {
                throw new Fail(SU_ERROR_INSUFFICIENT_SIZE);
            }
            System.arraycopy(source, from, xyz, (int) (3 * (position + i)), 3);
        }

        /** n points from the position on, as a flat x,y,z array. */
        double[] read(long n) {
            if (n < 0 || position + n > xyz.length / 3) {
                throw new Fail(SU_ERROR_OUT_OF_RANGE);
            }
            double[] points = new double[3 * (int) n];
            System.arraycopy(xyz, (int) (3 * position), points, 0, points.length);
            return points;
        }
    }

    public static class SUPoint3D extends Triples {
        public SUPoint3D() { super(1); }
        public SUPoint3D(long n) { super(n); }
        @Override public SUPoint3D position(long position) { return super.position(position); }
        public double x() { return at(0); }
        public double y() { return at(1); }
        public double z() { return at(2); }
        public SUPoint3D x(double x) { xyz[(int) (3 * position)] = x; return this; }
        public SUPoint3D y(double y) { xyz[(int) (3 * position) + 1] = y; return this; }
        public SUPoint3D z(double z) { xyz[(int) (3 * position) + 2] = z; return this; }
    }

    public static class SUVector3D extends Triples {
        public SUVector3D() { super(1); }
        public SUVector3D(long n) { super(n); }
        @Override public SUVector3D position(long position) { return super.position(position); }
        /**
         * This class has getters only. The JavaCPP binding also generates x(double), y(double) and
         * z(double) setters for this struct's members, as SUPoint3D above has.
         */
        public double x() { return at(0); }
        public double y() { return at(1); }
        public double z() { return at(2); }
    }

    public static class SUColor extends Pointer {
        private byte red;
        private byte green;
        private byte blue;
        private byte alpha;

        public SUColor() {
        }

        public SUColor(Pointer p) {
            if (p instanceof SUColor) {
                SUColor c = (SUColor) p;
                set(c.red, c.green, c.blue, c.alpha);
            }
        }

        void set(byte red, byte green, byte blue, byte alpha) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }

        /**
         * Only red, green and blue can be read, and no channel can be set. The JavaCPP binding of
         * the SDK struct has a getter and a setter for each of red, green, blue and alpha.
         */
        public byte red() { return red; }
        public byte green() { return green; }
        public byte blue() { return blue; }
    }

    /** 16 doubles, column-major, translation at 12 to 14; a new one is the identity. */
    public static class SUTransformation extends Pointer {
        private final DoublePointer values = new DoublePointer(16);

        public SUTransformation() {
            set(SketchupEntities.identity());
        }

        public SUTransformation(Pointer p) {
            this();
            if (p instanceof SUTransformation) {
                double[] m = new double[16];
                ((SUTransformation) p).values.position(0).get(m);
                set(m);
            }
        }

        void set(double[] m) {
            values.position(0).put(m, 0, 16);
        }

        public DoublePointer values() {
            return values;
        }
    }

    /** Ends a function early with an SDK result code. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private interface Body {
        void run();
    }

    private static int call(Body body) {
        try {
            body.run();
            return SU_ERROR_NONE;
        } catch (Fail fail) {
            return fail.code;
        }
    }

    /** The object an input reference points at, which must be of the given type. */
    private static <T> T in(Pointer ref, Class<T> type) {
        if (ref == null) {
            throw new Fail(SU_ERROR_NULL_POINTER_INPUT);
        }
        Object o = ref instanceof Slots ? ((Slots) ref).get(0) : null;
        if (!type.isInstance(o)) {
            throw new Fail(SU_ERROR_INVALID_INPUT);
        }
        return type.cast(o);
    }

    private static <P extends Pointer> P out(P ref) {
        if (ref == null) {
            throw new Fail(SU_ERROR_NULL_POINTER_OUTPUT);
        }
        return ref;
    }

    /** An output object that must already exist (created strings and typed values). */
    private static <T> T existing(Pointer ref, Class<T> type) {
        Object o = out(ref) instanceof Slots ? ((Slots) ref).get(0) : null;
        if (!type.isInstance(o)) {
            throw new Fail(SU_ERROR_INVALID_OUTPUT);
        }
        return type.cast(o);
    }

    private static String utf8(BytePointer path) {
        if (path == null) {
            throw new Fail(SU_ERROR_NULL_POINTER_INPUT);
        }
        return path.getString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Writes up to len items into arr and the number written into count. */
    private static int fill(List<?> items, long len, Slots arr, SizeTPointer count) {
        return call(() -> {
            out(arr);
            out(count);
            long n = Math.min(len, items.size());
            for (int i = 0; i < n; i++) {
                arr.set(i, items.get(i));
            }
            count.put(n);
        });
    }

    private static int text(Pointer owner, Class<?> type, java.util.function.Function<Object, String> value, SUStringRef out) {
        return call(() -> {
            Object o = in(owner, type);
            existing(out, Text.class).value = value.apply(o);
        });
    }

    private static <R extends Slots> R cast(R target, Slots source) {
        target.slots[0] = source == null ? null : source.get(0);
        return target;
    }

    private static List<Object> list(Collection<?> items) {
        return new ArrayList<>(items);
    }

    // ---- start-up ----

    /** Nothing to start: the stand-in keeps no global state beyond its thread-safe id counters. */
    public static void SUInitialize() {
        // models are created on demand by SUModelCreate and SUModelCreateFromFile
    }

    /** Nothing to end: models are plain Java objects, freed with their last reference. */
    public static void SUTerminate() {
        // SUModelRelease already detaches each model from its reference
    }

    public static int SUGetAPIVersion(SizeTPointer major, SizeTPointer minor) {
        return call(() -> {
            out(major).put(API_MAJOR);
            out(minor).put(SketchupFile.FORMAT_VERSION);
        });
    }

    // ---- models ----

    public static int SUModelCreate(SUModelRef model) {
        // An output ref that already holds a model is silently overwritten here. The SDK rejects
        // that case with SU_ERROR_OVERWRITE_VALID, as it does for its other create functions.
        return call(() -> out(model).set(0, new Model(true)));
    }

    public static int SUModelCreateFromFile(SUModelRef model, BytePointer path) {
        return call(() -> {
            out(model);
            try {
                model.set(0, SketchupFile.load(utf8(path)));
            } catch (SketchupFile.LoadException e) {
                throw new Fail(e.code);
            }
        });
    }

    public static int SUModelSaveToFile(SUModelRef model, BytePointer path) {
        return call(() -> {
            Model m = in(model, Model.class);
            try {
                SketchupFile.save(m, utf8(path));
            } catch (java.io.IOException e) {
                throw new Fail(SU_ERROR_SERIALIZATION);
            }
        });
    }

    public static int SUModelRelease(SUModelRef model) {
        return call(() -> {
            in(model, Model.class);
            model.set(0, null);
        });
    }

    public static int SUModelFixErrors(SUModelRef model) {
        return call(() -> SketchupGeometry.fixErrors(in(model, Model.class)));
    }

    public static int SUModelMergeCoplanarFaces(SUModelRef model) {
        return call(() -> SketchupGeometry.mergeCoplanarFaces(in(model, Model.class)));
    }

    public static int SUModelGetEntities(SUModelRef model, SUEntitiesRef entities) {
        return call(() -> out(entities).set(0, in(model, Model.class).entities));
    }

    public static int SUModelGetName(SUModelRef model, SUStringRef name) {
        return text(model, Model.class, m -> ((Model) m).name, name);
    }

    public static int SUModelGetNumLayers(SUModelRef model, SizeTPointer count) {
        return call(() -> out(count).put(in(model, Model.class).layers.size()));
    }

    public static int SUModelGetLayers(SUModelRef model, long len, SULayerRef layers, SizeTPointer count) {
        return call(() -> check(fill(list(in(model, Model.class).layers), len, layers, count)));
    }

    /** Adds each layer once; a blank name becomes "Layer<n>" and a name already taken gets a number. */
    public static int SUModelAddLayers(SUModelRef model, long len, SULayerRef layers) {
        return call(() -> {
            Model m = in(model, Model.class);
            if (layers == null) {
                throw new Fail(SU_ERROR_NULL_POINTER_INPUT);
            }
            List<Layer> added = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                Object o = layers.get(i);
                if (!(o instanceof Layer)) {
                    throw new Fail(SU_ERROR_INVALID_INPUT);
                }
                added.add((Layer) o);
            }
            added.forEach(m::addLayer);
        });
    }

    public static int SUModelGetAttributeDictionary(SUModelRef model, String name, SUAttributeDictionaryRef dictionary) {
        return call(() -> {
            Model m = in(model, Model.class);
            if (name == null) {
                throw new Fail(SU_ERROR_NULL_POINTER_INPUT);
            }
            out(dictionary).set(0, m.dictionaries.computeIfAbsent(name, Dictionary::new));
        });
    }

    public static int SUModelGetNumAttributeDictionaries(SUModelRef model, SizeTPointer count) {
        return call(() -> out(count).put(in(model, Model.class).dictionaries.size()));
    }

    public static int SUModelGetAttributeDictionaries(SUModelRef model, long len, SUAttributeDictionaryRef dictionaries,
            SizeTPointer count) {
        return call(() -> check(fill(list(in(model, Model.class).dictionaries.values()), len, dictionaries, count)));
    }

    public static int SUModelGetNumComponentDefinitions(SUModelRef model, SizeTPointer count) {
        return call(() -> out(count).put(in(model, Model.class).definitions.size()));
    }

    public static int SUModelGetComponentDefinitions(SUModelRef model, long len, SUComponentDefinitionRef definitions,
            SizeTPointer count) {
        return call(() -> check(fill(list(in(model, Model.class).definitions), len, definitions, count)));
    }

    private static void check(int code) {
        if (code != SU_ERROR_NONE) {
            throw new Fail(code);
        }
    }

    // ---- entity lists ----

    public static int SUEntitiesGetNumGroups(SUEntitiesRef entities, SizeTPointer count) {
        return call(() -> out(count).put(in(entities, Entities.class).groups.size()));
    }

    public static int SUEntitiesGetNumFaces(SUEntitiesRef entities, SizeTPointer count) {
        return call(() -> out(count).put(in(entities, Entities.class).faces.size()));
    }

    public static int SUEntitiesGetNumInstances(SUEntitiesRef entities, SizeTPointer count) {
        return call(() -> out(count).put(in(entities, Entities.class).instances.size()));
    }

    public static int SUEntitiesGetGroups(SUEntitiesRef entities, long len, SUGroupRef groups, SizeTPointer count) {
        return call(() -> check(fill(list(in(entities, Entities.class).groups), len, groups, count)));
    }

    public static int SUEntitiesGetFaces(SUEntitiesRef entities, long len, SUFaceRef faces, SizeTPointer count) {
        return call(() -> check(fill(list(in(entities, Entities.class).faces), len, faces, count)));
    }

    public static int SUEntitiesGetInstances(SUEntitiesRef entities, long len, SUComponentInstanceRef instances,
            SizeTPointer count) {
        return call(() -> check(fill(list(in(entities, Entities.class).instances), len, instances, count)));
    }

    /** A group cannot go into its own entities or into a group inside it. */
    public static int SUEntitiesAddGroup(SUEntitiesRef entities, SUGroupRef group) {
        return call(() -> {
            Entities target = in(entities, Entities.class);
            Group g = in(group, Group.class);
            for (Object owner = target.owner; owner instanceof Group; ) {
                if (owner == g) {
                    throw new Fail(SU_ERROR_GENERIC);
                }
                Entities parent = ((Group) owner).parent;
                owner = parent == null ? null : parent.owner;
            }
            target.add(g);
        });
    }

    public static int SUEntitiesAddFaces(SUEntitiesRef entities, long len, SUFaceRef faces) {
        return call(() -> {
            Entities target = in(entities, Entities.class);
            if (faces == null) {
                throw new Fail(SU_ERROR_NULL_POINTER_INPUT);
            }
            List<Face> added = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                Object o = faces.get(i);
                if (!(o instanceof Face)) {
                    throw new Fail(SU_ERROR_INVALID_INPUT);
                }
                added.add((Face) o);
            }
            added.forEach(target::add);
        });
    }

    // ---- entities ----

    public static int SUEntityGetID(SUEntityRef entity, IntPointer id) {
        return call(() -> out(id).put(in(entity, Entity.class).id));
    }

    public static int SUEntityGetPersistentID(SUEntityRef entity, LongPointer pid) {
        return call(() -> out(pid).put(in(entity, Entity.class).pid));
    }

    public static int SUEntityGetNumAttributeDictionaries(SUEntityRef entity, SizeTPointer count) {
        return call(() -> out(count).put(in(entity, Entity.class).dictionaries.size()));
    }

    public static int SUEntityGetAttributeDictionaries(SUEntityRef entity, long len, SUAttributeDictionaryRef dictionaries,
            SizeTPointer count) {
        return call(() -> check(fill(list(in(entity, Entity.class).dictionaries.values()), len, dictionaries, count)));
    }

    /** Gives the entity's dictionary of that name, creating it when missing. */
    public static int SUEntityGetAttributeDictionary(SUEntityRef entity, String name, SUAttributeDictionaryRef dictionary) {
        return call(() -> {
            Entity e = in(entity, Entity.class);
            if (name == null) {
                throw new Fail(SU_ERROR_NULL_POINTER_INPUT);
            }
            out(dictionary).set(0, e.dictionary(name, true));
        });
    }

    public static int SUEntityAddAttributeDictionary(SUEntityRef entity, SUAttributeDictionaryRef dictionary) {
        return call(() -> {
            Entity e = in(entity, Entity.class);
            Dictionary d = in(dictionary, Dictionary.class);
            if (e.dictionaries.containsKey(d.name)) {
                throw new Fail(SU_ERROR_DUPLICATE);
            }
            e.dictionaries.put(d.name, d);
        });
    }

    /** An element outside any model and without a layer of its own has no layer (SU_ERROR_NO_DATA). */
    public static int SUDrawingElementGetLayer(SUDrawingElementRef element, SULayerRef layer) {
        return call(() -> {
            Layer l = in(element, DrawingElement.class).effectiveLayer();
            out(layer);
            if (l == null) {
                throw new Fail(SU_ERROR_NO_DATA);
            }
            layer.set(0, l);
        });
    }

    public static int SUDrawingElementSetLayer(SUDrawingElementRef element, SULayerRef layer) {
        return call(() -> {
            DrawingElement e = in(element, DrawingElement.class);
            e.layer = in(layer, Layer.class);
        });
    }

    public static SUEntityRef SUAttributeDictionaryToEntity(SUAttributeDictionaryRef dictionary) {
        return cast(new SUEntityRef(), dictionary);
    }

    public static SUEntityRef SUGroupToEntity(SUGroupRef group) {
        return cast(new SUEntityRef(), group);
    }

    public static SUEntityRef SULayerToEntity(SULayerRef layer) {
        return cast(new SUEntityRef(), layer);
    }

    public static SUEntityRef SUMaterialToEntity(SUMaterialRef material) {
        return cast(new SUEntityRef(), material);
    }

    public static SUEntityRef SUFaceToEntity(SUFaceRef face) {
        return cast(new SUEntityRef(), face);
    }

    public static SUEntityRef SUEdgeToEntity(SUEdgeRef edge) {
        return cast(new SUEntityRef(), edge);
    }

    public static SUEntityRef SUVertexToEntity(SUVertexRef vertex) {
        return cast(new SUEntityRef(), vertex);
    }

    public static SUEntityRef SUComponentDefinitionToEntity(SUComponentDefinitionRef definition) {
        return cast(new SUEntityRef(), definition);
    }

    public static SUEntityRef SUComponentInstanceToEntity(SUComponentInstanceRef instance) {
        return cast(new SUEntityRef(), instance);
    }

    public static SUDrawingElementRef SUGroupToDrawingElement(SUGroupRef group) {
        return cast(new SUDrawingElementRef(), group);
    }

    public static SUDrawingElementRef SUFaceToDrawingElement(SUFaceRef face) {
        return cast(new SUDrawingElementRef(), face);
    }

    public static SUDrawingElementRef SUEdgeToDrawingElement(SUEdgeRef edge) {
        return cast(new SUDrawingElementRef(), edge);
    }

    public static SUDrawingElementRef SUComponentDefinitionToDrawingElement(SUComponentDefinitionRef definition) {
        return cast(new SUDrawingElementRef(), definition);
    }

    public static SUDrawingElementRef SUComponentInstanceToDrawingElement(SUComponentInstanceRef instance) {
        return cast(new SUDrawingElementRef(), instance);
    }

    // ---- attribute dictionaries, typed values, strings ----

    public static int SUAttributeDictionaryCreate(SUAttributeDictionaryRef dictionary, String name) {
        return call(() -> {
            if (name == null) {
                throw new Fail(SU_ERROR_NULL_POINTER_INPUT);
            }
            out(dictionary).set(0, new Dictionary(name));
        });
    }

    /** A missing key gives SU_ERROR_NO_DATA. */
    public static int SUAttributeDictionaryGetValue(SUAttributeDictionaryRef dictionary, String key, SUTypedValueRef value) {
        return call(() -> {
            Dictionary d = in(dictionary, Dictionary.class);
            TypedValue tv = existing(value, TypedValue.class);
            if (key == null) {
                throw new Fail(SU_ERROR_NULL_POINTER_INPUT);
            }
            if (!d.values.containsKey(key)) {
                throw new Fail(SU_ERROR_NO_DATA);
            }
            tv.value = d.values.get(key);
        });
    }

    public static int SUAttributeDictionarySetValue(SUAttributeDictionaryRef dictionary, String key, SUTypedValueRef value) {
        return call(() -> {
            Dictionary d = in(dictionary, Dictionary.class);
            TypedValue tv = in(value, TypedValue.class);
            if (key == null) {
                throw new Fail(SU_ERROR_NULL_POINTER_INPUT);
            }
            if (tv.value == null) {
                throw new Fail(SU_ERROR_INVALID_INPUT);
            }
            d.values.put(key, tv.value);
        });
    }

    public static int SUTypedValueCreate(SUTypedValueRef value) {
        // A ref that already holds a typed value is overwritten, where the SDK returns
        // SU_ERROR_OVERWRITE_VALID.
        return call(() -> out(value).set(0, new TypedValue()));
    }

    public static int SUTypedValueRelease(SUTypedValueRef value) {
        return call(() -> {
            in(value, TypedValue.class);
            value.set(0, null);
        });
    }

    /** A value of another type gives SU_ERROR_NO_DATA. */
    private static <T> T typed(SUTypedValueRef value, Class<T> type) {
        Object v = in(value, TypedValue.class).value;
        if (!type.isInstance(v)) {
            throw new Fail(SU_ERROR_NO_DATA);
        }
        return type.cast(v);
    }

    public static int SUTypedValueGetString(SUTypedValueRef value, SUStringRef string) {
        return call(() -> {
            String s = typed(value, String.class);
            existing(string, Text.class).value = s;
        });
    }

    public static int SUTypedValueSetString(SUTypedValueRef value, String string) {
        return call(() -> {
            if (string == null) {
                throw new Fail(SU_ERROR_NULL_POINTER_INPUT);
            }
            in(value, TypedValue.class).value = string;
        });
    }

    public static int SUTypedValueGetInt32(SUTypedValueRef value, IntPointer out) {
        return call(() -> out(out).put(typed(value, Integer.class)));
    }

    public static int SUTypedValueSetInt32(SUTypedValueRef value, int v) {
        return call(() -> in(value, TypedValue.class).value = v);
    }

    public static int SUTypedValueGetDouble(SUTypedValueRef value, DoublePointer out) {
        return call(() -> out(out).put(typed(value, Double.class)));
    }

    public static int SUTypedValueSetDouble(SUTypedValueRef value, double v) {
        return call(() -> in(value, TypedValue.class).value = v);
    }

    public static int SUTypedValueGetBool(SUTypedValueRef value, BoolPointer out) {
        return call(() -> out(out).put(typed(value, Boolean.class)));
    }

    public static int SUTypedValueSetBool(SUTypedValueRef value, boolean v) {
        return call(() -> in(value, TypedValue.class).value = v);
    }

    public static int SUStringCreate(SUStringRef string) {
        // A ref that already holds a string is overwritten, where the SDK returns
        // SU_ERROR_OVERWRITE_VALID.
        return call(() -> out(string).set(0, new Text()));
    }

    public static int SUStringRelease(SUStringRef string) {
        return call(() -> {
            in(string, Text.class);
            string.set(0, null);
        });
    }

    /** The length in bytes of the UTF-8 text, without a terminating NUL. */
    public static int SUStringGetUTF8Length(SUStringRef string, SizeTPointer length) {
        return call(() -> out(length).put(in(string, Text.class).value.getBytes(java.nio.charset.StandardCharsets.UTF_8).length));
    }

    /** Writes at most len bytes, the text cut to len - 1 bytes and a NUL; count gets the text bytes written. */
    public static int SUStringGetUTF8(SUStringRef string, long len, byte[] chars, SizeTPointer count) {
        return call(() -> {
            byte[] utf8 = in(string, Text.class).value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out(count);
            out(chars);
            if (len <= 0) {
                throw new Fail(SU_ERROR_INSUFFICIENT_SIZE);
            }
            int n = (int) Math.min(Math.min(len - 1, utf8.length), chars.length - 1);
            System.arraycopy(utf8, 0, chars, 0, Math.max(n, 0));
            chars[Math.max(n, 0)] = 0;
            count.put(Math.max(n, 0));
        });
    }

    private static byte[] out(byte[] chars) {
        if (chars == null || chars.length == 0) {
            throw new Fail(SU_ERROR_NULL_POINTER_OUTPUT);
        }
        return chars;
    }

    // ---- groups, layers, materials ----

    public static int SUGroupCreate(SUGroupRef group) {
        // A ref that already holds a group is overwritten, where the SDK returns
        // SU_ERROR_OVERWRITE_VALID.
        return call(() -> out(group).set(0, new Group()));
    }

    public static int SUGroupGetEntities(SUGroupRef group, SUEntitiesRef entities) {
        return call(() -> out(entities).set(0, in(group, Group.class).entities));
    }

    public static int SUGroupGetName(SUGroupRef group, SUStringRef name) {
        return text(group, Group.class, g -> ((Group) g).name, name);
    }

    public static int SUGroupGetTransform(SUGroupRef group, SUTransformation transform) {
        return call(() -> {
            double[] m = in(group, Group.class).transform;
            out(transform).set(m);
        });
    }

    public static int SULayerCreate(SULayerRef layer) {
        // A ref that already holds a layer is overwritten, where the SDK returns
        // SU_ERROR_OVERWRITE_VALID.
        return call(() -> out(layer).set(0, new Layer()));
    }

    public static int SULayerGetName(SULayerRef layer, SUStringRef name) {
        return text(layer, Layer.class, l -> ((Layer) l).name, name);
    }

    public static int SULayerGetVisibility(SULayerRef layer, BoolPointer visible) {
        return call(() -> out(visible).put(in(layer, Layer.class).visible));
    }

    public static int SULayerGetMaterial(SULayerRef layer, SUMaterialRef material) {
        return call(() -> out(material).set(0, in(layer, Layer.class).material));
    }

    public static int SUMaterialGetName(SUMaterialRef material, SUStringRef name) {
        return text(material, Material.class, m -> ((Material) m).name, name);
    }

    public static int SUMaterialGetColor(SUMaterialRef material, SUColor color) {
        return call(() -> {
            Material m = in(material, Material.class);
            out(color).set(m.red, m.green, m.blue, m.alpha);
        });
    }

    // ---- faces, loops, edges, vertices ----

    /** Rejects fewer than 3 points, duplicate or collinear points and points off one plane. */
    public static int SUFaceCreateSimple(SUFaceRef face, SUPoint3D points, long len) {
        return call(() -> {
            // A face ref that already holds a face is overwritten, where the SDK returns
            // SU_ERROR_OVERWRITE_VALID.
            out(face);
            if (points == null) {
                throw new Fail(SU_ERROR_NULL_POINTER_INPUT);
            }
            double[] p = points.read(len);
            check(SketchupGeometry.checkLoop(p));
            face.set(0, new Face(p));
        });
    }

    public static int SULoopInputCreate(SULoopInputRef loopInput) {
        // A ref that already holds a loop input is overwritten, where the SDK returns
        // SU_ERROR_OVERWRITE_VALID.
        return call(() -> out(loopInput).set(0, new LoopInput()));
    }

    public static int SULoopInputAddVertexIndex(SULoopInputRef loopInput, long index) {
        return call(() -> in(loopInput, LoopInput.class).indices.add(index));
    }

    /** Adds a hole made of the points the loop input indexes; it must lie on the face, inside it. */
    public static int SUFaceAddInnerLoop(SUFaceRef face, SUPoint3D points, SULoopInputRef loopInput) {
        return call(() -> {
            Face f = in(face, Face.class);
            List<Long> indices = in(loopInput, LoopInput.class).indices;
            if (points == null) {
                throw new Fail(SU_ERROR_NULL_POINTER_INPUT);
            }
            double[] all = points.read(points.xyz.length / 3 - points.position());
            double[] hole = new double[3 * indices.size()];
            for (int i = 0; i < indices.size(); i++) {
                long k = indices.get(i);
                if (k < 0 || 3 * k + 2 >= all.length) {
                    throw new Fail(SU_ERROR_OUT_OF_RANGE);
                }
                System.arraycopy(all, (int) (3 * k), hole, 3 * i, 3);
            }
            check(SketchupGeometry.checkHole(f, hole));
            f.inner.add(new Loop(f, hole));
        });
    }

    public static int SUFaceGetNumEdges(SUFaceRef face, SizeTPointer count) {
        return call(() -> out(count).put(in(face, Face.class).edges().size()));
    }

    public static int SUFaceGetEdges(SUFaceRef face, long len, SUEdgeRef edges, SizeTPointer count) {
        return call(() -> check(fill(in(face, Face.class).edges(), len, edges, count)));
    }

    public static int SUFaceGetOuterLoop(SUFaceRef face, SULoopRef loop) {
        return call(() -> out(loop).set(0, in(face, Face.class).outer));
    }

    public static int SUFaceGetNumInnerLoops(SUFaceRef face, SizeTPointer count) {
        return call(() -> out(count).put(in(face, Face.class).inner.size()));
    }

    public static int SUFaceGetInnerLoops(SUFaceRef face, long len, SULoopRef loops, SizeTPointer count) {
        return call(() -> check(fill(list(in(face, Face.class).inner), len, loops, count)));
    }

    /** Square inches, holes excluded. */
    public static int SUFaceGetArea(SUFaceRef face, DoublePointer area) {
        return call(() -> out(area).put(SketchupGeometry.area(in(face, Face.class))));
    }

    public static int SULoopGetNumVertices(SULoopRef loop, SizeTPointer count) {
        return call(() -> out(count).put(in(loop, Loop.class).vertices.size()));
    }

    public static int SULoopGetVertices(SULoopRef loop, long len, SUVertexRef vertices, SizeTPointer count) {
        return call(() -> check(fill(list(in(loop, Loop.class).vertices), len, vertices, count)));
    }

    public static int SULoopGetEdges(SULoopRef loop, long len, SUEdgeRef edges, SizeTPointer count) {
        return call(() -> check(fill(list(in(loop, Loop.class).edges), len, edges, count)));
    }

    public static int SUEdgeGetStartVertex(SUEdgeRef edge, SUVertexRef vertex) {
        return call(() -> out(vertex).set(0, in(edge, Edge.class).start));
    }

    public static int SUEdgeGetEndVertex(SUEdgeRef edge, SUVertexRef vertex) {
        return call(() -> out(vertex).set(0, in(edge, Edge.class).end));
    }

    public static int SUVertexGetPosition(SUVertexRef vertex, SUPoint3D position) {
        return call(() -> {
            Vertex v = in(vertex, Vertex.class);
            out(position).put(0, new double[] {v.x, v.y, v.z}, 0);
        });
    }

    // ---- mesh helper ----

    /** Triangulates the face with its holes at the time of the call. */
    public static int SUMeshHelperCreate(SUMeshHelperRef mesh, SUFaceRef face) {
        return call(() -> {
            Face f = in(face, Face.class);
            // A mesh ref that already holds a mesh is overwritten, where the SDK returns
            // SU_ERROR_OVERWRITE_VALID.
            out(mesh).set(0, SketchupGeometry.triangulate(f));
        });
    }

    public static int SUMeshHelperGetNumTriangles(SUMeshHelperRef mesh, SizeTPointer count) {
        return call(() -> out(count).put(in(mesh, Mesh.class).indices.length / 3));
    }

    public static int SUMeshHelperGetNumVertices(SUMeshHelperRef mesh, SizeTPointer count) {
        return call(() -> out(count).put(in(mesh, Mesh.class).vertices.length / 3));
    }

    private static int triples(SUMeshHelperRef mesh, java.util.function.Function<Mesh, double[]> data, long len,
            Triples out, SizeTPointer count) {
        return call(() -> {
            double[] values = data.apply(in(mesh, Mesh.class));
            out(out);
            out(count);
            long n = Math.min(len, values.length / 3);
            for (int i = 0; i < n; i++) {
                out.put(i, values, 3 * i);
            }
            count.put(n);
        });
    }

    public static int SUMeshHelperGetVertices(SUMeshHelperRef mesh, long len, SUPoint3D vertices, SizeTPointer count) {
        return triples(mesh, m -> m.vertices, len, vertices, count);
    }

    public static int SUMeshHelperGetFrontSTQCoords(SUMeshHelperRef mesh, long len, SUPoint3D stq, SizeTPointer count) {
        return triples(mesh, m -> m.stq, len, stq, count);
    }

    public static int SUMeshHelperGetNormals(SUMeshHelperRef mesh, long len, SUVector3D normals, SizeTPointer count) {
        return triples(mesh, m -> m.normals, len, normals, count);
    }

    public static int SUMeshHelperGetVertexIndices(SUMeshHelperRef mesh, long len, SizeTPointer indices, SizeTPointer count) {
        return call(() -> {
            long[] all = in(mesh, Mesh.class).indices;
            out(indices);
            out(count);
            long n = Math.min(len, all.length);
            for (int i = 0; i < n; i++) {
                indices.put(i, all[i]);
            }
            count.put(n);
        });
    }

    // ---- component definitions and instances ----

    public static int SUComponentDefinitionGetEntities(SUComponentDefinitionRef definition, SUEntitiesRef entities) {
        return call(() -> out(entities).set(0, in(definition, Definition.class).entities));
    }

    public static int SUComponentDefinitionGetName(SUComponentDefinitionRef definition, SUStringRef name) {
        return text(definition, Definition.class, d -> ((Definition) d).name, name);
    }

    public static int SUComponentInstanceGetDefinition(SUComponentInstanceRef instance, SUComponentDefinitionRef definition) {
        return call(() -> out(definition).set(0, in(instance, Instance.class).definition));
    }

    public static int SUComponentInstanceGetTransform(SUComponentInstanceRef instance, SUTransformation transform) {
        return call(() -> {
            double[] m = in(instance, Instance.class).transform;
            out(transform).set(m);
        });
    }

    public static int SUComponentInstanceGetName(SUComponentInstanceRef instance, SUStringRef name) {
        return text(instance, Instance.class, i -> ((Instance) i).name, name);
    }
}
