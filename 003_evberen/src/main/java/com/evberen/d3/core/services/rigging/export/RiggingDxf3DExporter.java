/*
 * Turns a sound system and, optionally, the venue shell into the text of one 3D DXF drawing by
 * driving a DxfWriter in a fixed order. All layers are declared first. Shell faces and edges
 * follow, then one block per setup that is opened, filled, closed and inserted before its name
 * label is added. Every point goes through ExportCoordinates.toExport and is then multiplied by a
 * single factor s. Speaker and frame geometry comes from DeviceLibraryService as vertex arrays
 * plus 1-based index lists, placed in the world by each connectable's absolute matrix.
 */
package com.evberen.d3.core.services.rigging.export;

import com.evberen.common.utils.Pair;
import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.core.services.rigging.RiggingPose;
import com.evberen.d3.core.services.rigging.RiggingPoseService;
import com.evberen.d3.core.services.rigging.VenueShellFaces;
import com.evberen.d3.model.base.Point;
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

import javax.inject.Inject;

import org.apache.commons.math3.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a 3D DXF of the whole system using the project's built-in generator
 * ({@link DxfWriter}).
 *
 * Geometry is grouped into one layer per setup named after the setup. The venue
 * shell is drawn as faces and outline edges on the "SHELL" layer, and each setup
 * as a block of speaker and frame geometry, with a crosshair where no wireframe
 * is available. All coordinates pass through {@link ExportCoordinates} and
 * imperial scaling.
 */
public class RiggingDxf3DExporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiggingDxf3DExporter.class);

    private static final String LAYER_SHELL = "SHELL";
    private static final String LAYER_LABELS = "LABELS";

    /** Half-length of the crosshair drawn when no wireframe is available. */
    private static final double CROSSHAIR_M = 0.1;
    /** Text height of the setup-name label. */
    private static final double LABEL_HEIGHT_M = 0.12;
    /** Offset of the label from the first pose position. */
    private static final double LABEL_OFFSET_M = 0.05;

    /**
     * Used only to check that a setup has poses and to find where its label goes.
     */
    @Inject
    private RiggingPoseService poseService;

    /**
     * Supplies wireframes and meshes; its RuntimeExceptions are caught and logged at debug level,
     * so one missing model never aborts the export.
     */
    @Inject
    private DeviceLibraryService libraryService;

    /**
     * Returns the finished DXF text. A null soundSystem still yields a drawing with the fixed
     * layers and, when requested, the shell. The shell is read only when includeVenue is true.
     */
    public String export(SoundSystem soundSystem, VenueShell shell,
            DistanceUnits units, boolean includeVenue) {
        final boolean imperial = units == DistanceUnits.IMPERIAL;
        // s scales every coordinate and every length, including crosshair arms and text height:
        // 1.0 for metric, about 3.281 for imperial, so a 2 m coordinate is written as about 6.56.
        final double s = imperial ? UnitsUtils.metersToFeet(1.0) : 1.0;

        // The drawing declares feet as its units when imperial and metres otherwise; the second
        // argument asks for a $WORLDVIEW header.
        final DxfWriter dxf = new DxfWriter(imperial ? DxfWriter.INSUNITS_FEET : DxfWriter.INSUNITS_METRES, true);
        dxf.addLayer(LAYER_SHELL, 8);
        dxf.addLayer(LAYER_LABELS, 2);

        // Every setup layer is declared before any geometry, under the same sanitised name that
        // appendSetup later uses as its layer, so the layers exist before anything is drawn on
        // them; setups skipped for having no poses still get a layer.
        if (soundSystem != null) {
            for (var setup : soundSystem.getSpeakerSetups()) {
                dxf.addLayer(DxfWriter.sanitiseBlockName(setup.getName()), 7);
            }
        }

        if (includeVenue) {
            appendShell(dxf, shell, s);
        }

        if (soundSystem == null) {
            return dxf.build();
        }

        for (var setup : soundSystem.getSpeakerSetups()) {
            appendSetup(dxf, setup, s);
        }

        return dxf.build();
    }

    /**
     * Faces with fewer than three vertices are skipped. The rest are fan-triangulated from their
     * first corner and their boundary is traced as closed lines. For a quad 0-1-2-3 this gives
     * triangles (0,1,2) and (0,2,3) and edges 0-1, 1-2, 2-3, 3-0. Shell faces are passed a null
     * colour, unlike setup geometry, which carries RiggingMaterials colours.
     */
    private void appendShell(DxfWriter dxf, VenueShell shell, double s) {
        for (Face face : VenueShellFaces.collect(shell)) {
            List<Vertex> verts = face.getChildren();
            int n = verts.size();
            if (n < 3) {
                continue;
            }
            double[][] corners = new double[n][];
            for (int i = 0; i < n; i++) {
                Vertex v = verts.get(i);
                corners[i] = scaled(ExportCoordinates.toExport(v.getX(), v.getY(), v.getZ()), s);
            }
            for (int i = 1; i < n - 1; i++) {
                dxf.addFace(LAYER_SHELL, corners[0], corners[i], corners[i + 1], null);
            }
            for (int i = 0; i < n; i++) {
                double[] a = corners[i];
                // The modulo joins the last corner back to corner 0, closing the outline.
                double[] b = corners[(i + 1) % n];
                dxf.addLine(LAYER_SHELL, a[0], a[1], a[2], b[0], b[1], b[2]);
            }
        }
    }

    /**
     * A setup with no computed poses gets neither block nor label. Otherwise its geometry is
     * written between beginBlock and endBlock, the block is inserted once on the layer of the same
     * name, and the label is added afterwards on LABELS, outside the block.
     */
    private void appendSetup(DxfWriter dxf, SpeakerSetup setup, double s) {
        List<RiggingPose> poses = poseService.computePoses(setup);
        if (poses.isEmpty()) {
            return;
        }

        String blockName = DxfWriter.sanitiseBlockName(setup.getName());
        String layer = blockName;
        String systemId = setup.getLibraryId();
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);

        dxf.beginBlock(blockName, layer);

        for (var speaker : wrapper.getSpeakerFlatList()) {
            appendWireframe(dxf, layer, systemId, speaker, s, RiggingMaterials.LOUDSPEAKER_DXF);
        }
        // Frames get both a filled surface and a wireframe, while speakers get only a wireframe.
        for (var frame : wrapper.getExternalSingleFrames()) {
            appendSurface(dxf, layer, systemId, frame, s, RiggingMaterials.GRID_DXF);
            appendWireframe(dxf, layer, systemId, frame, s, RiggingMaterials.GRID_DXF);
        }

        dxf.endBlock();
        dxf.insertBlock(blockName, layer);

        appendLabel(dxf, setup, poses.get(0), s);
    }

    /**
     * Draws a connectable's library wireframe as coloured lines. Without an absolute matrix
     * nothing is drawn. A failed lookup, a null result or an empty vertex list draws a crosshair
     * instead. A wireframe that has vertices but null edges draws nothing.
     */
    private void appendWireframe(DxfWriter dxf, String layer, String systemId,
            Connectable connectable, double s, DxfWriter.DxfColour colour) {
        RealMatrix absolute = connectable.getAbsolutePositionMatrix();
        if (absolute == null) {
            return;
        }

        Pair<double[][], int[][]> wf = null;
        try {
            wf = libraryService.getWireframe(systemId, connectable);
        } catch (RuntimeException e) {
            LOGGER.debug("No wireframe for {} / {}: {}", systemId, connectable.getLibraryId(), e.getMessage());
        }

        if (wf == null || wf.getValue1() == null || wf.getValue1().length == 0) {
            appendCrosshair(dxf, layer, absolute, s, colour);
            return;
        }

        double[][] world = GeoMath.transformVertices(wf.getValue1(), absolute);
        int[][] edges = wf.getValue2();
        if (edges == null) {
            return;
        }
        for (int[] edge : edges) {
            if (edge.length < 2) {
                continue;
            }
            // Edge indices are 1-based, so edge {1, 4} joins world[0] and world[3]. Edges with
            // fewer than two entries, or with an index outside 1..world.length, are skipped
            // instead of throwing.
            int i0 = edge[0] - 1;
            int i1 = edge[1] - 1;
            if (i0 < 0 || i1 < 0 || i0 >= world.length || i1 >= world.length) {
                continue;
            }
            double[] a = scaled(ExportCoordinates.toExport(world[i0][0], world[i0][1], world[i0][2]), s);
            double[] b = scaled(ExportCoordinates.toExport(world[i1][0], world[i1][1], world[i1][2]), s);
            dxf.addLine(layer, a[0], a[1], a[2], b[0], b[1], b[2], colour);
        }
    }

    /**
     * Draws the library mesh as coloured 3D faces, one per index triple. It draws nothing when the
     * matrix, the mesh, its vertices or its triangles are missing. There is no crosshair fallback
     * here because appendSetup calls appendWireframe for the same frame right after.
     */
    private void appendSurface(DxfWriter dxf, String layer, String systemId,
            Connectable connectable, double s, DxfWriter.DxfColour colour) {
        RealMatrix absolute = connectable.getAbsolutePositionMatrix();
        if (absolute == null) {
            return;
        }

        Pair<double[][], int[][]> mesh = null;
        try {
            mesh = libraryService.getMesh(systemId, connectable);
        } catch (RuntimeException e) {
            LOGGER.debug("No mesh for {} / {}: {}", systemId, connectable.getLibraryId(), e.getMessage());
        }

        if (mesh == null || mesh.getValue1() == null || mesh.getValue2() == null) {
            return;
        }

        double[][] world = GeoMath.transformVertices(mesh.getValue1(), absolute);
        for (int[] tri : mesh.getValue2()) {
            if (tri.length < 3) {
                continue;
            }
            // The same 1-based shift and bounds rule apply as for wireframe edges.
            int i0 = tri[0] - 1;
            int i1 = tri[1] - 1;
            int i2 = tri[2] - 1;
            if (i0 < 0 || i1 < 0 || i2 < 0 || i0 >= world.length || i1 >= world.length || i2 >= world.length) {
                continue;
            }
            double[] a = scaled(ExportCoordinates.toExport(world[i0][0], world[i0][1], world[i0][2]), s);
            double[] b = scaled(ExportCoordinates.toExport(world[i1][0], world[i1][1], world[i1][2]), s);
            double[] c = scaled(ExportCoordinates.toExport(world[i2][0], world[i2][1], world[i2][2]), s);
            dxf.addFace(layer, a, b, c, colour);
        }
    }

    /**
     * Maps the local origin through the absolute matrix to find where the connectable sits. It
     * then draws three lines of length 2·CROSSHAIR_M·s along the export X, Y and Z axes, for
     * example 0.2 m each in metric.
     */
    private void appendCrosshair(DxfWriter dxf, String layer, RealMatrix absolute,
            double s, DxfWriter.DxfColour colour) {
        Point origin = GeoMath.multiply(absolute, new Point(0, 0, 0));
        double[] e = scaled(ExportCoordinates.toExport(origin.getX(), origin.getY(), origin.getZ()), s);
        double c = CROSSHAIR_M * s;

        dxf.addLine(layer, e[0] - c, e[1], e[2], e[0] + c, e[1], e[2], colour);
        dxf.addLine(layer, e[0], e[1] - c, e[2], e[0], e[1] + c, e[2], colour);
        dxf.addLine(layer, e[0], e[1], e[2] - c, e[0], e[1], e[2] + c, colour);
    }

    /**
     * The first pose's X and Y are mapped with Z forced to 0. The text is shifted by
     * LABEL_OFFSET_M·s along both export X and Y and written at Z 0 with height LABEL_HEIGHT_M·s.
     */
    private void appendLabel(DxfWriter dxf, SpeakerSetup setup, RiggingPose first, double s) {
        double[] at = scaled(ExportCoordinates.toExport(first.position().getX(), first.position().getY(), 0), s);
        double offset = LABEL_OFFSET_M * s;
        dxf.addText(LAYER_LABELS, at[0] + offset, at[1] + offset, 0, LABEL_HEIGHT_M * s, setup.getName());
    }

    /**
     * Returns a new array and leaves the input untouched.
     */
    private static double[] scaled(double[] v, double s) {
        return new double[]{v[0] * s, v[1] * s, v[2] * s};
    }
}
