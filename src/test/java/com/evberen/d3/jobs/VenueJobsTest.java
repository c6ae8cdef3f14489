/*
 * Checks venue editing on new projects: quad faces inserted, duplicated and removed through the
 * command service with undo and redo, successive length edits merged into one history entry, and
 * coverage zones that hold a face one at a time. It also imports a SketchUp file written by
 * SketchupService with a Z offset and checks faces, group, area and height. A file with a
 * different header is rejected with an IOException. Model edits run in a single onFx block on the
 * FX thread, and faces are always read fresh from the venue shell root.
 */
package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.common.sketchup.SketchupService;
import com.evberen.common.sketchup.model.SkpGroup;
import com.evberen.common.sketchup.model.SkpModel;
import com.evberen.d3.core.services.Sketchup2ModelService;
import com.evberen.d3.core.services.commands.CommandManagerService;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.Coverage.Zone;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.venue.VenueShell;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.google.inject.Injector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.transform.Affine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Venue jobs: quad faces with undo/redo, SketchUp import, coverage zones. */
class VenueJobsTest {

    /**
     * JUnit creates a fresh temporary directory for each test.
     */
    @TempDir
    Path dir;

    /**
     * Read fresh on each call, since every command changes the shell; the tests rely on list order
     * following insertion order.
     */
    private static List<Face> faces(Injector in) {
        Project project = in.getInstance(ProjectService.class).getProject();
        return new GroupWrapper(project.getVenueShell().getRoot()).getAllFaces();
    }

    @Test
    void quadFaceInsertDuplicateRemoveAreUndoable() throws Exception {
        Injector in = D3TestContext.newProject();
        CommandUIService commands = in.getInstance(CommandUIService.class);
        CommandManagerService history = in.getInstance(CommandManagerService.class);
        onFx(() -> {
            commands.insertQuadFace();
            // The face just inserted is at index 0 and its duplicate at index 1.
            QuadFace first = (QuadFace) faces(in).get(0);
            commands.duplicateQuadFace(first);
            QuadFace copy = (QuadFace) faces(in).get(1);
            assertNotSame(first, copy);
            assertEquals(first.getLength(), copy.getLength(), 1e-9);
            // the copy is placed next to the original, one width along, not on top of it
            double shift = Math.hypot(copy.getInsertX() - first.getInsertX(), copy.getInsertY() - first.getInsertY());
            // The copy's insert point moves by exactly one front width; with a width of 10 it lies
            // 10 m from the original's.
            assertEquals(first.getFrontWidth(), shift, 1e-9);

            // The original gets an audience zone before removal so the undo below can show the
            // zone coming back.
            in.getInstance(CoverageService.class).addAudienceFace(first);
            commands.removeQuadFace(first);
            // Only the copy is left in the shell after the removal.
            assertEquals(List.of(copy), faces(in));

            history.undo();   // the removed face comes back with its zone
            assertEquals(2, faces(in).size());
            assertTrue(in.getInstance(CoverageService.class).isAudienceFace(first));
            history.undo();   // duplicate undone
            assertEquals(List.of(first), faces(in));
            history.redo();
            assertEquals(2, faces(in).size());

            // undoRedo jumps to an index of the command queue; entry 0 is the new project's
            // starting state.
            history.undoRedo(0);  // back to the blank entry of the new project
            assertTrue(faces(in).isEmpty());
            // The last index of the queue is the latest state, with only the copy left.
            history.undoRedo(history.getCommandQueue().size() - 1);
            assertEquals(List.of(copy), faces(in));
            return null;
        });
    }

    @Test
    void successiveEditsOfOneQuadFaceUndoAsOneStep() throws Exception {
        Injector in = D3TestContext.newProject();
        CommandUIService commands = in.getInstance(CommandUIService.class);
        CommandManagerService history = in.getInstance(CommandManagerService.class);
        onFx(() -> {
            commands.insertQuadFace();
            QuadFace face = (QuadFace) faces(in).get(0);
            // Corner coordinates are copied into arrays now, so after undo they are compared by
            // value and not by vertex objects.
            List<double[]> corners = face.getChildren().stream().map(v -> new double[] {v.getX(), v.getY(), v.getZ()}).toList();
            // Queue size before the edits, so the two length edits can be shown to add one entry.
            int entries = history.getCommandQueue().size();
            commands.quadPolarLength(face, 12.0);
            commands.quadPolarLength(face, 15.0);   // a drag of the length spinner: merged into one entry
            assertEquals(entries + 1, history.getCommandQueue().size());
            assertEquals(15.0, face.getLength(), 1e-9);

            history.undo();
            // Undo goes back to 10.0, the length of a freshly inserted quad face, and restores
            // each corner within 1e-9.
            assertEquals(10.0, face.getLength(), 1e-9);
            for (int i = 0; i < corners.size(); i++) {
                var v = face.getChildren().get(i);
                assertArrayEquals(corners.get(i), new double[] {v.getX(), v.getY(), v.getZ()}, 1e-9);
            }
            history.redo();
            assertEquals(15.0, face.getLength(), 1e-9);
            return null;
        });
    }

    @Test
    void aFaceBelongsToOneCoverageZoneAtATime() throws Exception {
        Injector in = D3TestContext.newProject();
        CoverageService coverage = in.getInstance(CoverageService.class);
        onFx(() -> {
            CommandUIService commands = in.getInstance(CommandUIService.class);
            commands.insertQuadFace();
            commands.insertQuadFace();
            // Both faces are taken by index in insertion order.
            Face stalls = faces(in).get(0);
            Face stage = faces(in).get(1);
            coverage.addAudienceFace(stalls);
            coverage.addHardAvoidFace(stage);
            assertEquals(Zone.AUDIENCE, coverage.getFaceZone(stalls));
            assertEquals(Zone.HARD_AVOID, coverage.getFaceZone(stage));

            // Adding the face to avoid moves it out of audience; it was the only audience face, so
            // audience becomes empty.
            coverage.addAvoidFace(stalls);
            assertEquals(Zone.AVOID, coverage.getFaceZone(stalls));
            assertTrue(coverage.isAudienceEmpty());

            // Clearing the stage empties hard avoid, but the stalls still sit in avoid, so not all
            // zones are empty.
            coverage.clearZone(stage);
            assertTrue(coverage.isHardAvoidEmpty());
            assertFalse(coverage.areAllZonesEmpty());
            return null;
        });
    }

    /** A SketchUp file of a 20 m x 10 m floor and, in a group, a 20 m x 5 m back wall. */
    static Path writeHall(Injector in, Path dir) throws Exception {
        // The model is built in meters, saved to hall.skp in the given directory and disposed
        // after saving.
        SketchupService sketchup = in.getInstance(SketchupService.class);
        Path skp = dir.resolve("hall.skp");
        SkpModel model = sketchup.createModel();
        // Four corners as x, y, z triples: a floor at z = 0 of 20 × 10 m, area 200.
        model.addFace(sketchup.createFaceInMeters(new double[] {0, 0, 0, 20, 0, 0, 20, 10, 0, 0, 10, 0}));
        SkpGroup backWall = sketchup.createGroup();
        // A wall in the plane y = 10 rising from z = 0 to 5, area 100, placed inside a group.
        backWall.addFace(sketchup.createFaceInMeters(new double[] {0, 10, 0, 20, 10, 0, 20, 10, 5, 0, 10, 5}));
        model.addGroup(backWall);
        sketchup.saveModelToFile(model, skp.toFile());
        model.dispose();
        return skp;
    }

    @Test
    void sketchupFileImportsAsVenueFaces() throws Exception {
        // The shared injector is enough; the importer builds its own venue shell and no project is
        // opened.
        Injector in = D3TestContext.injector();
        Path skp = writeHall(in, dir);

        Sketchup2ModelService importer = in.getInstance(Sketchup2ModelService.class);
        // The file is loaded first, then exported with the offset; the shell from the export
        // replaces the loaded one.
        VenueShell shell = importer.loadD3ModelFromSkpFile(skp.toFile());
        Affine offset = new Affine();
        // The 2 m offset lifts every vertex, so the wall top at z = 5 ends at z = 7.
        offset.appendTranslation(0, 0, 2);   // the import dialog's Z offset
        shell = importer.exportModel(offset, true);
        List<Face> imported = new GroupWrapper(shell.getRoot()).getAllFaces();
        assertEquals(2, imported.size());
        assertEquals(1, new GroupWrapper(shell.getRoot()).getGroupsCount(), "the SketchUp group is kept as a group");
        // Floor 200 plus wall 100 gives 300 m²; a translation does not change area.
        double area = imported.stream().mapToDouble(Face::getArea).sum();
        assertEquals(300.0, area, 1e-6);
        // The highest vertex must be 5 + 2 = 7; orElse(0) applies only when there are no vertices.
        double top = imported.stream().flatMap(f -> f.getChildren().stream()).mapToDouble(v -> v.getZ()).max().orElse(0);
        assertEquals(7.0, top, 1e-6);
    }

    @Test
    void realSkpFileGivesNotSupportedError() throws Exception {
        Injector in = D3TestContext.injector();
        Path skp = dir.resolve("real.skp");
        // the header of a file written by SketchUp 2021: UTF-16 "SketchUp Model" then "{21.0.371}"
        java.io.ByteArrayOutputStream header = new java.io.ByteArrayOutputStream();
        header.write(new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) 0xFF, 0x0E});
        header.write("SketchUp Model".getBytes(java.nio.charset.StandardCharsets.UTF_16LE));
        header.write(new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) 0xFF, 0x0A});
        header.write("{21.0.371}".getBytes(java.nio.charset.StandardCharsets.UTF_16LE));
        header.write(new byte[64]);
        // The header built in memory is written to the temporary file before the import is tried.
        Files.write(skp, header.toByteArray());
        Sketchup2ModelService importer = in.getInstance(Sketchup2ModelService.class);
        // assertThrows returns the exception, so its message can be checked and is also used as
        // the failure text.
        IOException e = assertThrows(IOException.class, () -> importer.loadD3ModelFromSkpFile(skp.toFile()));
        assertTrue(e.getMessage().contains("not supported"), e.getMessage());
        assertTrue(e.getMessage().contains("saved by SketchUp 2021"), e.getMessage());
    }
}
