package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.domain.SliceInitialisation;
import com.evberen.d3.core.slice.domain.SlicePlaneIntersection;
import com.evberen.d3.core.slice.matlab.D4LineArrayInputFactory;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;
import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.LineSegment2D;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;
import com.evberen.d3.ui.base.components.slice.d4.panel.SliceSolvePrerequisites;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.base.services.slice.D4SolveSliceTask;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.slice.SliceSnapshotService;
import com.evberen.d3.ui.base.services.slice.SliceSnapshotService.D3OptimBundleEntry;
import com.evberen.d3.ui.base.services.slice.SplaySolveUIService;
import com.evberen.d3.ui.base.services.speakersetup.ArraySetupUIService;
import com.google.inject.Injector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Slice jobs: 6.5 solve the splay of a line array against a drawn slice, 8.1 D3P export of a solved snapshot. */
class SliceJobsTest {

    @TempDir
    Path dir;

    /** An 8-cabinet flown array 3 m behind a 10 m floor, with 3 degrees between its cabinets. */
    private static SpeakerSetup arrayOverFloor(Injector in) throws Exception {
        SpeakerSetup array = onFx(() -> {
            in.getInstance(CommandUIService.class).insertQuadFace();
            SpeakerSetup setup = in.getInstance(SoundSystemService.class).addSpeakerSetup("DEMOLA");
            ArraySetupUIService arrays = in.getInstance(ArraySetupUIService.class);
            arrays.changeLimit(setup, "MAIN");
            arrays.changeBoxesCount(setup, "DLA10", 8);
            List<?> cabinets = new SpeakerSetupWrapper(setup).getSpeakerFlatList();
            for (int i = 1; i < cabinets.size(); i++) {
                arrays.changeBoxAngle(setup, (Cabinet) cabinets.get(i), 3);
            }
            return setup;
        });
        Face floor = floor(in);
        double minX = floor.getChildren().stream().mapToDouble(Vertex::getX).min().orElseThrow();
        double midY = floor.getChildren().stream().mapToDouble(Vertex::getY).average().orElseThrow();
        onFx(() -> {
            in.getInstance(ArraySetupUIService.class).relocate(array, new Point(minX - 3, midY, 8));
            return null;
        });
        return array;
    }

    private static Face floor(Injector in) {
        return new GroupWrapper(in.getInstance(ProjectService.class).getProject().getVenueShell().getRoot()).getAllFaces().get(0);
    }

    /** The slice model as entering the slice view builds it, with the floor drawn as an audience section. */
    private static D4SliceModel drawFloorSlice(Injector in, SpeakerSetup array) throws Exception {
        Face floor = floor(in);
        List<SlicePlaneIntersection.VenueFace3D> faces = new ArrayList<>();
        double[][] verts = floor.getChildren().stream().map(v -> new double[] {v.getX(), v.getY(), v.getZ()}).toArray(double[][]::new);
        faces.add(new SlicePlaneIntersection.VenueFace3D(verts, String.valueOf(floor.getId())));
        Point pos = array.getPosition();
        // as Switch2SliceViewHandler.setD4SliceModel
        SliceInitialisation.InitResult init = SliceInitialisation.initialise(pos.getX(), pos.getY(), pos.getZ(), 0, faces, 5.0, 5.0);
        D4SliceModel model = new D4SliceModel(array.getLibraryId() + " " + array.getName());
        model.setTurnAngle(0);
        model.setSourcePosition(init.sourcePosition());
        model.setSectionPlane(init.sectionPlane());
        model.setBoundingBox(init.boundingBox());
        model.setSliceSection(init.sliceSection());
        model.setInitialUserVertex(init.initialUserVertex());
        model.setSliceOrigin(init.sliceOrigin());
        SliceCascades.updateTrimHeightPosition(model, array);
        array.setPersistedD4SliceModel(model);
        assertFalse(init.sliceSection().isEmpty());

        LineSegment2D cut = init.sliceSection().get(0);
        SliceCommandUIService slice = in.getInstance(SliceCommandUIService.class);
        Position2D a = cut.getStart();
        Position2D b = cut.getEnd();
        onFx(() -> {
            slice.createUserSection(model, List.of(a, b));
            slice.setReferencePosition(model, (a.getX() + b.getX()) / 2, (a.getZ() + b.getZ()) / 2);
            // the section starts at the array's foot: the floor is the segment holding the reference
            slice.setSegmentCoverage(model, model.getReferencePosition().getSegmentIndex(), CoverageType.AUDIENCE);
            return null;
        });
        // the slice view fetches the receiver points of the edited section (D4SliceViewExtension)
        slice.refreshReceiverPoints(model).run();
        assertNull(SliceSolvePrerequisites.validate(model));
        return model;
    }

    @Test
    void splaySolveAppliesTheSolvedPinsAndLocksTheSplay() throws Exception {
        Injector in = D3TestContext.newProject();
        SpeakerSetup array = arrayOverFloor(in);
        D4SliceModel model = drawFloorSlice(in, array);

        CountDownLatch done = new CountDownLatch(1);
        onFx(() -> {
            in.getInstance(SplaySolveUIService.class).solveSplay(array, model, done::countDown);
            return null;
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertTrue(array.isSplayLocked());
        // the solve spreads the floor over the cabinets: new angles, each within its connector (grid 0, DLA10 0..10)
        double[] angles = new SpeakerSetupWrapper(array).getAllAngles();
        System.out.println("splay " + java.util.Arrays.toString(angles) + " tilt " + array.getTilt());
        assertFalse(java.util.Arrays.equals(new double[] {0, 3, 3, 3, 3, 3, 3, 3}, angles));
        assertEquals(0, angles[0], 1e-9);
        for (double a : angles) {
            assertTrue(a >= 0 && a <= 10, java.util.Arrays.toString(angles));
        }
    }

    @Test
    void solvedSnapshotIsExportedAsD3pBundle() throws Exception {
        Injector in = D3TestContext.newProject();
        SpeakerSetup array = arrayOverFloor(in);
        D4SliceModel model = drawFloorSlice(in, array);
        SliceCommandUIService slice = in.getInstance(SliceCommandUIService.class);

        // Solve EQ as ProjectWorkspace does: the solve, then the auto-saved snapshot
        CountDownLatch done = new CountDownLatch(1);
        D4SolveSliceTask[] task = new D4SolveSliceTask[1];
        Throwable[] failure = new Throwable[1];
        onFx(() -> {
            task[0] = slice.solveAcoustic(model, array, in.getInstance(D4LineArrayInputFactory.class).build(array, model), () -> {
                slice.addOrOverwriteAutoSavedSnapshot(array, task[0].getOutLineArray(), null, task[0].getD3OptimExportXml(),
                        new D4EqOptimiserModel(model.getEqOptimiser()), model.getAcoustic2D(), model);
                done.countDown();
            }, e -> {
                failure[0] = e;
                done.countDown();
            });
            return null;
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertNull(failure[0]);
        assertTrue(onFx(() -> slice.addSnapshot(array, "Main L")));
        SliceSnapshot user = array.getSliceSnapshots().stream()
                .filter(s -> s.getType() == SliceSnapshot.SliceSnapshotType.USER).findFirst().orElseThrow();

        SliceSnapshotService snapshots = in.getInstance(SliceSnapshotService.class);
        assertTrue(snapshots.hasD3OptimExportData(user));
        Path d3p = dir.resolve("show.d3p");
        snapshots.exportD3OptimBundle(List.of(new D3OptimBundleEntry(user, "Main Left")), d3p.toFile());
        try (ZipInputStream zip = new ZipInputStream(java.nio.file.Files.newInputStream(d3p))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("D3OptimExport_1_Main Left.xml", entry.getName());
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("Main Left"));
        }

        // a snapshot without optimisation data is named in the error, and nothing is exported
        SliceSnapshot unsolved = new SliceSnapshot(SliceSnapshot.SliceSnapshotType.USER, "Sides");
        Path other = dir.resolve("other.d3p");
        IOException e = assertThrows(IOException.class, () -> snapshots.exportD3OptimBundle(
                List.of(new D3OptimBundleEntry(user, "Main Left"), new D3OptimBundleEntry(unsolved, "Sides")), other.toFile()));
        assertTrue(e.getMessage().contains("Sides"), e.getMessage());
        assertFalse(other.toFile().exists());
    }
}
