/*
 * Writes a sound system and, optionally, the venue shell as Wavefront OBJ text plus a matching MTL
 * material library, returned together in an ObjBundle. Geometry is appended to one StringBuilder
 * in order: header and mtllib line, shell faces under a VENUE_SHELL group, then one group per
 * setup with usemtl switches before speakers and frames. Every vertex gets a global 1-based index
 * tracked in a one-element array shared by all append methods, so faces and lines are written
 * right after the vertices they refer to. Coordinates go through ExportCoordinates.toExport and
 * are then scaled by 1 or the metres-to-feet factor.
 */
package com.evberen.d3.core.services.rigging.export;

import com.evberen.common.utils.Pair;
import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.core.services.rigging.RiggingPoseService;
import com.evberen.d3.core.services.rigging.VenueShellFaces;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.venue.VenueShell;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.model.utils.GeoMath;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.apache.commons.math3.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a Wavefront OBJ of the whole system, the companion to
 * {@link RiggingDxf3DExporter}.
 *
 * Each setup is a group ("g"). When a speaker or frame has a mesh, its vertices
 * are transformed into world coordinates and emitted as triangles, otherwise its
 * wireframe is emitted as line elements. Speaker and grid materials come from the
 * hardcoded {@link RiggingMaterials} colours.
 *
 * Coordinates pass through {@link ExportCoordinates}, and vertices are scaled to
 * the requested unit.
 */
public class RiggingObjExporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiggingObjExporter.class);

    /**
     * A fixed "\n" keeps the output identical on every platform instead of following the system
     * line separator.
     */
    private static final String EOL = "\n";

    /**
     * These names link the usemtl lines in the OBJ to the newmtl entries written by buildMtl, so
     * both sides use these constants.
     */
    private static final String MTL_SHELL = "SHELL";
    private static final String MTL_LOUDSPEAKER = "LOUDSPEAKER";
    private static final String MTL_GRID = "GRID";

    /** Ambient term expressed as a fraction of the diffuse colour. */
    private static final double AMBIENT_FACTOR = 0.1;

    @Inject
    private RiggingPoseService poseService;

    @Inject
    private DeviceLibraryService libraryService;

    /**
     * The artifacts for one export: the OBJ itself, the material library the OBJ
     * references by file name, and the base name used to derive both file names.
     */
    public record ObjBundle(String obj, String mtl, String baseName) {

        public String objFileName() {
            return baseName + ".obj";
        }

        /**
         * Matches the name on the mtllib line that export writes, since both are built from the
         * same baseName.
         */
        public String mtlFileName() {
            return baseName + ".mtl";
        }
    }

    /**
     * A null soundSystem yields only the header and, when requested, the shell. The MTL holds the
     * same three materials whatever the content.
     */
    public ObjBundle export(SoundSystem soundSystem, VenueShell shell,
            String baseName, DistanceUnits units, boolean includeVenue) {
        final boolean imperial = units == DistanceUnits.IMPERIAL;
        final double s = imperial ? UnitsUtils.metersToFeet(1.0) : 1.0;

        StringBuilder obj = new StringBuilder();
        line(obj, "# Display 3 rigging export — Wavefront OBJ");
        line(obj, "# Coordinate system: Z-up (X = depth, Y = lateral, Z = height)");
        line(obj, "# Units: " + (imperial ? "feet" : "metres"));
        line(obj, "");
        line(obj, "mtllib " + baseName + ".mtl");
        line(obj, "");

        // Running 1-based vertex index shared across all groups (OBJ indices are global).
        int[] nextIndex = {1};

        if (includeVenue) {
            appendShell(obj, shell, s, nextIndex);
        }

        if (soundSystem != null) {
            for (var setup : soundSystem.getSpeakerSetups()) {
                appendSetup(obj, setup, s, nextIndex);
            }
        }

        String mtl = buildMtl();
        return new ObjBundle(obj.toString(), mtl, baseName);
    }

    /**
     * Each face becomes its own object with its own copy of its vertices, so shared corners are
     * repeated and no edge lines are written. Fan triangulation means a 4-vertex face whose first
     * vertex gets index 10 yields "f 10 11 12" and "f 10 12 13". The group line is written once
     * any face exists, even if every face is later skipped.
     */
    private void appendShell(StringBuilder obj, VenueShell shell, double s, int[] nextIndex) {
        List<Face> faces = VenueShellFaces.collect(shell);
        if (faces.isEmpty()) {
            return;
        }

        line(obj, "g VENUE_SHELL");
        for (Face face : faces) {
            List<Vertex> verts = face.getChildren();
            int n = verts.size();
            if (n < 3) {
                continue;
            }
            line(obj, "o SHELL_FACE_" + face.getId());
            line(obj, "usemtl " + MTL_SHELL);

            // The index of the face's first vertex, captured before its vertices advance the
            // counter.
            int base = nextIndex[0];
            for (Vertex v : verts) {
                double[] e = ExportCoordinates.toExport(v.getX(), v.getY(), v.getZ());
                vertex(obj, e, s);
                nextIndex[0]++;
            }
            for (int i = 1; i < n - 1; i++) {
                line(obj, String.format(Locale.ROOT, "f %d %d %d", base, base + i, base + i + 1));
            }
        }
        line(obj, "");
    }

    /**
     * A setup with no poses is skipped; only whether poses exist matters here. Each speaker gets
     * its own usemtl line, while a single GRID usemtl covers all frames and is written only when
     * frames exist.
     */
    private void appendSetup(StringBuilder obj, SpeakerSetup setup, double s, int[] nextIndex) {
        if (poseService.computePoses(setup).isEmpty()) {
            return;
        }

        line(obj, "g " + sanitise(setup.getName()));
        String systemId = setup.getLibraryId();
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);

        for (var speaker : wrapper.getSpeakerFlatList()) {
            line(obj, "usemtl " + MTL_LOUDSPEAKER);
            appendGeometry(obj, systemId, speaker, s, nextIndex);
        }

        List<SingleFrame> frames = wrapper.getExternalSingleFrames();
        if (!frames.isEmpty()) {
            line(obj, "usemtl " + MTL_GRID);
            for (var frame : frames) {
                appendGeometry(obj, systemId, frame, s, nextIndex);
            }
        }
        line(obj, "");
    }

    /**
     * Prefers the mesh, but only when both its vertices and its triangles are non-empty. Otherwise
     * it falls back to the wireframe as "l" elements. With neither, or with no absolute matrix,
     * nothing is written and nextIndex is unchanged, although the caller's preceding usemtl line
     * remains.
     */
    private void appendGeometry(StringBuilder obj, String systemId, Connectable connectable,
            double s, int[] nextIndex) {
        RealMatrix absolute = connectable.getAbsolutePositionMatrix();
        if (absolute == null) {
            return;
        }

        Pair<double[][], int[][]> mesh = tryGet(systemId, connectable, true);
        if (mesh != null && mesh.getValue1() != null && mesh.getValue1().length > 0
                && mesh.getValue2() != null && mesh.getValue2().length > 0) {
            int base = emitVertices(obj, mesh.getValue1(), absolute, s, nextIndex);
            for (int[] tri : mesh.getValue2()) {
                if (tri.length < 3) {
                    continue;
                }
                // Library indices are 1-based per model, so they shift by base - 1: with base 25,
                // local triangle {1,2,3} becomes "f 25 26 27".
                line(obj, String.format(Locale.ROOT, "f %d %d %d",
                        base + tri[0] - 1, base + tri[1] - 1, base + tri[2] - 1));
            }
            return;
        }

        // Asked for only after the mesh was rejected, so a model with a usable mesh is never
        // written twice.
        Pair<double[][], int[][]> wire = tryGet(systemId, connectable, false);
        if (wire != null && wire.getValue1() != null && wire.getValue1().length > 0
                && wire.getValue2() != null) {
            int base = emitVertices(obj, wire.getValue1(), absolute, s, nextIndex);
            for (int[] edge : wire.getValue2()) {
                if (edge.length < 2) {
                    continue;
                }
                line(obj, String.format(Locale.ROOT, "l %d %d",
                        base + edge[0] - 1, base + edge[1] - 1));
            }
        }
    }

    /**
     * The surface flag selects getMesh or getWireframe. Any RuntimeException becomes null after a
     * debug log, which the caller treats like a missing model.
     */
    private Pair<double[][], int[][]> tryGet(String systemId, Connectable connectable, boolean surface) {
        try {
            return surface
                    ? libraryService.getMesh(systemId, connectable)
                    : libraryService.getWireframe(systemId, connectable);
        } catch (RuntimeException e) {
            LOGGER.debug("No {} for {} / {}: {}", surface ? "mesh" : "wireframe",
                    systemId, connectable.getLibraryId(), e.getMessage());
            return null;
        }
    }

    /** Transforms model-local vertices to world, emits them exported, returns the base index. */
    private int emitVertices(StringBuilder obj, double[][] localVerts, RealMatrix absolute,
            double s, int[] nextIndex) {
        // nextIndex advances by the vertex count, so the next model's indices follow on directly:
        // base 25 with 8 vertices leaves nextIndex at 33.
        int base = nextIndex[0];
        double[][] world = GeoMath.transformVertices(localVerts, absolute);
        for (double[] v : world) {
            vertex(obj, ExportCoordinates.toExport(v[0], v[1], v[2]), s);
            nextIndex[0]++;
        }
        return base;
    }

    /**
     * Scaling happens here, after the export mapping. Locale.ROOT keeps a dot as the decimal
     * separator whatever the default locale is.
     */
    private static void vertex(StringBuilder obj, double[] exported, double s) {
        line(obj, String.format(Locale.ROOT, "v %.6f %.6f %.6f",
                exported[0] * s, exported[1] * s, exported[2] * s));
    }

    /**
     * Builds the same library on every call: a fixed SHELL material with d 0.45, and two opaque
     * materials derived from the RiggingMaterials RGB triples.
     */
    private String buildMtl() {
        StringBuilder mtl = new StringBuilder();
        line(mtl, "# Display 3 rigging export — D3 component materials");
        line(mtl, "");

        // Shell: Ka (0.05 0.07 0.09), Kd (0.30 0.38 0.48), low specular, semi-transparent.
        line(mtl, "newmtl " + MTL_SHELL);
        line(mtl, "Ka 0.05 0.07 0.09");
        line(mtl, "Kd 0.30 0.38 0.48");
        line(mtl, "Ks 0.05 0.05 0.05");
        line(mtl, "d 0.45");
        line(mtl, "illum 2");
        line(mtl, "");

        appendMaterial(mtl, MTL_LOUDSPEAKER, RiggingMaterials.LOUDSPEAKER_RGB);
        line(mtl, "");
        appendMaterial(mtl, MTL_GRID, RiggingMaterials.GRID_RGB);
        return mtl.toString();
    }

    /**
     * Channels become 0..1 by dividing by 255. Kd uses them directly and Ka is AMBIENT_FACTOR
     * times them, so a red channel of 54 gives Kd 0.211765 and Ka 0.021176.
     */
    private static void appendMaterial(StringBuilder mtl, String name, int[] rgb) {
        double r = RiggingMaterials.toFloat(rgb[0]);
        double g = RiggingMaterials.toFloat(rgb[1]);
        double b = RiggingMaterials.toFloat(rgb[2]);
        line(mtl, "newmtl " + name);
        line(mtl, String.format(Locale.ROOT, "Ka %.6f %.6f %.6f", r * AMBIENT_FACTOR, g * AMBIENT_FACTOR, b * AMBIENT_FACTOR));
        line(mtl, String.format(Locale.ROOT, "Kd %.6f %.6f %.6f", r, g, b));
        line(mtl, "Ks 0.05 0.05 0.05");
        line(mtl, "d 1.0");
        line(mtl, "illum 2");
    }

    /**
     * Null or blank names become GROUP. Each run of characters other than ASCII letters, digits,
     * underscore or hyphen becomes one underscore, so "Main L/R" becomes "Main_L_R". As a result,
     * "A B" and "A/B" both map to "A_B".
     */
    static String sanitise(String name) {
        if (name == null || name.isBlank()) {
            return "GROUP";
        }
        return name.replaceAll("[^A-Za-z0-9_-]+", "_");
    }

    private static void line(StringBuilder sb, String text) {
        sb.append(text).append(EOL);
    }
}
