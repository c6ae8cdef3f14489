// Stand-in for the .skp file reading and writing of the SketchUp C SDK (behind
// org.bytedeco.javacpp.sketchup). It writes and reads a small UTF-8 text format of its own, which
// starts with the line "SKPSTUB 1"; a real SketchUp file is recognised by its header and refused with
// SU_ERROR_UNSUPPORTED, because the stand-in cannot read SketchUp's own format.
package org.bytedeco.javacpp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bytedeco.javacpp.SketchupEntities.Definition;
import org.bytedeco.javacpp.SketchupEntities.Dictionary;
import org.bytedeco.javacpp.SketchupEntities.DrawingElement;
import org.bytedeco.javacpp.SketchupEntities.Entities;
import org.bytedeco.javacpp.SketchupEntities.Face;
import org.bytedeco.javacpp.SketchupEntities.Group;
import org.bytedeco.javacpp.SketchupEntities.Instance;
import org.bytedeco.javacpp.SketchupEntities.Layer;
import org.bytedeco.javacpp.SketchupEntities.Loop;
import org.bytedeco.javacpp.SketchupEntities.Model;

/**
 * The stand-in file format, one item a line, blocks closed by "end", strings in double quotes with
 * backslash escapes, lengths in inches:
 * <pre>
 * SKPSTUB 1
 * model "name"
 * layer "Layer0" true 178 178 178 255 &lt;pid&gt; "material"     (dicts) end
 * dict "name"   value "key" string "text" | int 5 | double 1.5 | bool true   end
 * definition &lt;pid&gt; &lt;layer&gt; "name"                       (dicts, entities) end
 * face &lt;pid&gt; &lt;layer&gt;   outer x y z ...   inner x y z ...   (dicts) end
 * group &lt;pid&gt; &lt;layer&gt; "name" m0 .. m15                  (dicts, entities) end
 * instance &lt;pid&gt; &lt;layer&gt; &lt;definition&gt; "name" m0 .. m15 (dicts) end
 * </pre>
 * Layers and definitions are referred to by their index in the file, -1 for none; transforms are 16
 * doubles, column-major. Lines starting with '#' are comments.
 */
final class SketchupFile {

    static final String MAGIC = "SKPSTUB";
    static final int FORMAT_VERSION = 1;

    /** A failed load with the SDK result code to report. */
    static final class LoadException extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        LoadException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private SketchupFile() {
    }

    // ---- saving ----

    static void save(Model model, String path) throws IOException {
        List<Layer> layers = new ArrayList<>(model.layers);
        for (Entities entities : SketchupGeometry.allEntities(model)) {
            List<DrawingElement> elements = new ArrayList<>(entities.faces);
            elements.addAll(entities.groups);
            elements.addAll(entities.instances);
            elements.addAll(model.definitions);
            for (DrawingElement element : elements) {
                if (element.layer != null && !layers.contains(element.layer)) {
                    layers.add(element.layer);
                }
            }
        }
        StringBuilder out = new StringBuilder();
        out.append(MAGIC).append(' ').append(FORMAT_VERSION).append('\n');
        out.append("model ").append(quote(model.name)).append('\n');
        for (Layer layer : layers) {
            line(out, 0, "layer", quote(layer.name), layer.visible, layer.material.red & 0xFF, layer.material.green & 0xFF,
                    layer.material.blue & 0xFF, layer.material.alpha & 0xFF, layer.pid, quote(layer.material.name));
            dictionaries(out, 1, layer.dictionaries);
            line(out, 0, "end");
        }
        dictionaries(out, 0, model.dictionaries);
        for (Definition definition : model.definitions) {
            line(out, 0, "definition", definition.pid, layers.indexOf(definition.layer), quote(definition.name));
            dictionaries(out, 1, definition.dictionaries);
            entities(out, 1, definition.entities, model, layers);
            line(out, 0, "end");
        }
        entities(out, 0, model.entities, model, layers);
        try {
            // Unlike the real SDK's SUModelSaveToFile, which writes a .skp file in SketchUp's own
            // format, this stub writes only its own UTF-8 text format, which SketchUp and the real
            // SDK cannot open.
            Files.writeString(Path.of(path), out, StandardCharsets.UTF_8);
        } catch (InvalidPathException e) {
            throw new IOException(e);
        }
    }

    private static void entities(StringBuilder out, int depth, Entities entities, Model model, List<Layer> layers) {
        for (Face face : entities.faces) {
            line(out, depth, "face", face.pid, layers.indexOf(face.layer));
            line(out, depth + 1, "outer", numbers(face.outer.points()));
            for (Loop loop : face.inner) {
                line(out, depth + 1, "inner", numbers(loop.points()));
            }
            dictionaries(out, depth + 1, face.dictionaries);
            line(out, depth, "end");
        }
        for (Group group : entities.groups) {
            line(out, depth, "group", group.pid, layers.indexOf(group.layer), quote(group.name), numbers(group.transform));
            dictionaries(out, depth + 1, group.dictionaries);
            entities(out, depth + 1, group.entities, model, layers);
            line(out, depth, "end");
        }
        for (Instance instance : entities.instances) {
            line(out, depth, "instance", instance.pid, layers.indexOf(instance.layer),
                    model.definitions.indexOf(instance.definition), quote(instance.name), numbers(instance.transform));
            dictionaries(out, depth + 1, instance.dictionaries);
            line(out, depth, "end");
        }
    }

    private static void dictionaries(StringBuilder out, int depth, Map<String, Dictionary> dictionaries) {
        for (Dictionary dictionary : dictionaries.values()) {
            line(out, depth, "dict", quote(dictionary.name));
            dictionary.values.forEach((key, value) -> {
                String type = value instanceof String ? "string" : value instanceof Integer ? "int"
                        : value instanceof Double ? "double" : "bool";
                line(out, depth + 1, "value", quote(key), type, value instanceof String ? quote((String) value) : value);
            });
            line(out, depth, "end");
        }
    }

    private static void line(StringBuilder out, int depth, Object... tokens) {
        out.append("  ".repeat(depth));
        for (int i = 0; i < tokens.length; i++) {
            out.append(i == 0 ? "" : " ").append(tokens[i]);
        }
        out.append('\n');
    }

    private static String numbers(double[] values) {
        StringBuilder s = new StringBuilder();
        for (double v : values) {
            s.append(s.length() == 0 ? "" : " ").append(v);
        }
        return s.toString();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + '"';
    }

    // ---- loading ----

    /**
     * Reads a model. A missing or unreadable file, or one in neither format, gives SU_ERROR_SERIALIZATION;
     * a real SketchUp file SU_ERROR_UNSUPPORTED; another version of the stand-in format
     * SU_ERROR_MODEL_VERSION; a damaged stand-in file SU_ERROR_MODEL_INVALID.
     */
    static Model load(String path) throws LoadException {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(Path.of(path));
        } catch (IOException | InvalidPathException e) {
            throw new LoadException(sketchup.SU_ERROR_SERIALIZATION, "cannot read " + path);
        }
        if (bytes.length >= 4 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE && (bytes[2] & 0xFF) == 0xFF
                && new String(bytes, 4, Math.min(28, bytes.length - 4), StandardCharsets.UTF_16LE).startsWith("SketchUp Model")) {
            throw new LoadException(sketchup.SU_ERROR_UNSUPPORTED, "a SketchUp file, which the stand-in cannot read");
        }
        List<List<String>> lines = new ArrayList<>();
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r?\n")) {
            if (!line.isBlank() && !line.strip().startsWith("#")) {
                lines.add(tokens(line));
            }
        }
        if (lines.isEmpty() || !lines.get(0).get(0).equals(MAGIC)) {
            throw new LoadException(sketchup.SU_ERROR_SERIALIZATION, "not a model file");
        }
        if (lines.get(0).size() != 2 || !lines.get(0).get(1).equals(String.valueOf(FORMAT_VERSION))) {
            throw new LoadException(sketchup.SU_ERROR_MODEL_VERSION, "unknown format version");
        }
        try {
            return new Reader(lines).read();
        } catch (RuntimeException e) {
            throw new LoadException(sketchup.SU_ERROR_MODEL_INVALID, "damaged model file: " + e);
        }
    }

    private static List<String> tokens(String line) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder s = new StringBuilder();
                for (i++; line.charAt(i) != '"'; i++) {
                    char d = line.charAt(i);
                    if (d == '\\') {
                        d = line.charAt(++i);
                        d = d == 'n' ? '\n' : d == 'r' ? '\r' : d;
                    }
                    s.append(d);
                }
                tokens.add(s.toString());
                i++;
            } else {
                int start = i;
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
                tokens.add(line.substring(start, i));
            }
        }
        return tokens;
    }

    /** Reads the lines after the magic line; any malformed line throws. */
    private static final class Reader {
        private final List<List<String>> lines;
        private int at = 1;
        private final Model model = new Model(false);

        Reader(List<List<String>> lines) {
            this.lines = lines;
        }

        Model read() {
            List<String> head = next();
            if (!head.get(0).equals("model")) {
                throw new IllegalArgumentException("no model line");
            }
            model.name = head.get(1);
            block(model.entities, model.dictionaries, true);
            if (model.layers.isEmpty()) {
                model.addDefaultLayer();
            }
            return model;
        }

        private List<String> next() {
            return lines.get(at++);
        }

        /** Reads items up to "end" (or the end of the file at the top). */
        private void block(Entities entities, Map<String, Dictionary> dictionaries, boolean top) {
            while (at < lines.size()) {
                List<String> t = next();
                switch (t.get(0)) {
                    case "end":
                        if (top) {
                            throw new IllegalArgumentException("unexpected end");
                        }
                        return;
                    case "dict":
                        Dictionary dictionary = dictionary(t.get(1));
                        dictionaries.put(dictionary.name, dictionary);
                        break;
                    case "layer":
                        require(top);
                        Layer layer = new Layer();
                        layer.name = t.get(1);
                        layer.visible = Boolean.parseBoolean(t.get(2));
                        layer.material.red = (byte) Integer.parseInt(t.get(3));
                        layer.material.green = (byte) Integer.parseInt(t.get(4));
                        layer.material.blue = (byte) Integer.parseInt(t.get(5));
                        layer.material.alpha = (byte) Integer.parseInt(t.get(6));
                        layer.pid = pid(t.get(7));
                        layer.material.name = t.get(8);
                        model.layers.add(layer);
                        block(null, layer.dictionaries, false);
                        break;
                    case "definition":
                        require(top);
                        Definition definition = new Definition(model);
                        element(definition, t);
                        definition.name = t.get(3);
                        model.definitions.add(definition);
                        block(definition.entities, definition.dictionaries, false);
                        break;
                    case "face":
                        require(entities != null);
                        face(entities, t);
                        break;
                    case "group":
                        require(entities != null);
                        Group group = new Group();
                        element(group, t);
                        group.name = t.get(3);
                        group.transform = doubles(t, 4, 16);
                        entities.add(group);
                        block(group.entities, group.dictionaries, false);
                        break;
                    case "instance":
                        require(entities != null);
                        Instance instance = new Instance(model.definitions.get(Integer.parseInt(t.get(3))));
                        element(instance, t);
                        instance.name = t.get(4);
                        instance.transform = doubles(t, 5, 16);
                        entities.add(instance);
                        block(null, instance.dictionaries, false);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown item " + t.get(0));
                }
            }
            if (!top) {
                throw new IllegalArgumentException("missing end");
            }
        }

        private void require(boolean allowed) {
            if (!allowed) {
                throw new IllegalArgumentException("item out of place at line " + at);
            }
        }

        private static long pid(String token) {
            long pid = Long.parseLong(token);
            if (pid <= 0) {
                throw new IllegalArgumentException("persistent id " + pid);
            }
            SketchupEntities.reservePid(pid);
            return pid;
        }

        private void element(DrawingElement element, List<String> t) {
            element.pid = pid(t.get(1));
            int layer = Integer.parseInt(t.get(2));
            element.layer = layer < 0 ? null : model.layers.get(layer);
        }

        private void face(Entities entities, List<String> t) {
            double[] outer = null;
            List<double[]> inner = new ArrayList<>();
            Map<String, Dictionary> dictionaries = new LinkedHashMap<>();
            for (List<String> line = next(); !line.get(0).equals("end"); line = next()) {
                if (line.get(0).equals("outer") && outer == null) {
                    outer = doubles(line, 1, 3);
                } else if (line.get(0).equals("inner")) {
                    inner.add(doubles(line, 1, 3));
                } else if (line.get(0).equals("dict")) {
                    Dictionary dictionary = dictionary(line.get(1));
                    dictionaries.put(dictionary.name, dictionary);
                } else {
                    throw new IllegalArgumentException("unknown face item " + line.get(0));
                }
            }
            if (outer == null) {
                throw new IllegalArgumentException("face without outer loop");
            }
            Face face = new Face(outer);
            element(face, t);
            for (double[] hole : inner) {
                face.inner.add(new Loop(face, hole));
            }
            face.dictionaries.putAll(dictionaries);
            entities.add(face);
        }

        private Dictionary dictionary(String name) {
            Dictionary dictionary = new Dictionary(name);
            for (List<String> line = next(); !line.get(0).equals("end"); line = next()) {
                if (!line.get(0).equals("value") || line.size() != 4) {
                    throw new IllegalArgumentException("bad dictionary value");
                }
                String v = line.get(3);
                Object value;
                switch (line.get(2)) {
                    case "string": value = v; break;
                    case "int": value = Integer.parseInt(v); break;
                    case "double": value = Double.parseDouble(v); break;
                    case "bool": value = Boolean.parseBoolean(v.toLowerCase(Locale.ROOT)); break;
                    default: throw new IllegalArgumentException("unknown value type " + line.get(2));
                }
                dictionary.values.put(line.get(1), value);
            }
            return dictionary;
        }

        /** The numbers from token from on; there must be a multiple of per of them, at least one group. */
        private static double[] doubles(List<String> t, int from, int per) {
            int count = t.size() - from;
            if (count < per || count % per != 0 || (per == 16 && count != 16)) {
                throw new IllegalArgumentException("wrong number of values");
            }
            double[] values = new double[count];
            for (int i = 0; i < count; i++) {
                values[i] = Double.parseDouble(t.get(from + i));
            }
            return values;
        }
    }
}
