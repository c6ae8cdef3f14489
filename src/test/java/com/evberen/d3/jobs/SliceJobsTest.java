/*
 * Slice view tests, plus static helpers that ShippedLibraryJobsTest reuses. enterSlice builds a
 * floor, an audience face, a point source and a raised line array, then enters slice view on the
 * array. drawAudienceSection traces and zones a section, and solveEq runs the acoustic solve and
 * waits for its auto-saved snapshot. The helpers must run in that order, since each works on the
 * model or setup the previous one produced. Tests check undo of section edits, the other setups
 * being turned off, snapshot naming, recall and export, recalled box angles, target following, a
 * cursor image and receiver generation. Slow work is awaited either by polling a condition or by a
 * timed future.
 */
package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.slice.matlab.D4LineArrayInput;
import com.evberen.d3.core.slice.matlab.D4LineArrayInputFactory;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;
import com.evberen.d3.model.project.venue.slice.d4.D4ReceiverPoint;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.Acoustic2DModel;
import com.evberen.d3.ui.base.components.d3viewer.handlers.Switch2SliceViewHandler;
import com.evberen.d3.ui.base.components.slice.d4.panel.SliceSolvePrerequisites;
import com.evberen.d3.ui.base.components.slice.d4.render.SliceCursors;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.services.slice.D4SolveSliceTask;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.slice.SnapshotRecallTask;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.base.services.speakersetup.ArraySetupUIService;
import com.google.inject.Injector;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javafx.scene.ImageCursor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Slice view jobs and slice snapshot exports. */
class SliceJobsTest {

    /**
     * A fresh temporary directory per test receives the exported bundle and the XGLC file.
     */
    @TempDir
    Path dir;

    /** A flown line array looking along a 10 m audience floor, beside a point source, in slice view. */
    static D4SliceModel enterSlice(Injector in) throws Exception {
        SpeakerSetup array = onFx(() -> {
            // All scene edits run in one FX block. A quad face is inserted, and its first face is
            // made an audience face to serve as the floor.
            in.getInstance(CommandUIService.class).insertQuadFace();
            Face floor = new GroupWrapper(in.getInstance(ProjectService.class).getProject().getVenueShell().getRoot()).getAllFaces().get(0);
            in.getInstance(CoverageService.class).addAudienceFace(floor);
            // The point source is added first, so tests read it back as
            // getAllSpeakerSetups().get(0), the setup other than the sliced array.
            in.getInstance(SoundSystemService.class).addSpeakerSetup("DEMOPS");
            SpeakerSetup setup = in.getInstance(SoundSystemService.class).addSpeakerSetup("WPL");
            // The array moves to (-2, 0, 8) and is marked initialised before slice view is entered
            // on it.
            in.getInstance(ArraySetupUIService.class).relocate(setup, new Point(-2, 0, 8));
            setup.setInitialised(true);
            return setup;
        });
        UIModel ui = in.getInstance(UIModel.class);
        onFx(() -> {
            // The context is set to loudspeakers before the switch handler enters slice view.
            ui.setContext(UIContext.LOUDSPEAKERS);
            in.getInstance(Switch2SliceViewHandler.class).enterSliceView(array);
            return null;
        });
        // The slice model appears asynchronously, so this polls up to 100 times at 100 ms, about
        // 10 s. If the model never appears, null is returned.
        for (int i = 0; i < 100 && ui.getD4SliceModel() == null; i++) {
            Thread.sleep(100);
        }
        return ui.getD4SliceModel();
    }

    static SpeakerSetup sliced(Injector in) {
        // Returns the setup currently sliced, as the switch handler holds it.
        return in.getInstance(Switch2SliceViewHandler.class).getCurrentSpeakerSetup();
    }

    /** A section traced along the floor from under the array, audience, reference in the middle. */
    static void drawAudienceSection(Injector in, D4SliceModel model) throws Exception {
        SliceCommandUIService cmd = in.getInstance(SliceCommandUIService.class);
        onFx(() -> {
            // Two traced points lie at x 7 and 12. With the initial vertex the section has 3
            // vertices, giving segments 0 and 1, both zoned as audience, and the reference sits at
            // the first traced point.
            cmd.createUserSection(model, List.of(new Position2D(7, 0), new Position2D(12, 0)));
            cmd.setSegmentCoverage(model, 0, CoverageType.AUDIENCE);
            cmd.setSegmentCoverage(model, 1, CoverageType.AUDIENCE);
            cmd.setReferencePosition(model, 7, 0);
            return null;
        });
        // refreshReceiverPoints returns a runnable, run here on the test thread after the FX
        // block, that fills the receiver points.
        cmd.refreshReceiverPoints(model).run();
    }

    /** Solve EQ as the optimise panel runs it, with the auto-saved snapshot made on success. */
    static void solveEq(Injector in, D4SliceModel model) throws Exception {
        SliceCommandUIService cmd = in.getInstance(SliceCommandUIService.class);
        SpeakerSetup setup = sliced(in);
        // The solve reports through callbacks, and this future turns them into something the test
        // thread can wait on.
        CompletableFuture<Void> done = new CompletableFuture<>();
        onFx(() -> {
            D4LineArrayInput input = in.getInstance(D4LineArrayInputFactory.class).build(setup, model);
            // A one-element array lets the success callback reach the task that solveAcoustic
            // returns. A plain local could not be used, as it is only assigned after the lambda is
            // built.
            D4SolveSliceTask[] task = new D4SolveSliceTask[1];
            task[0] = cmd.solveAcoustic(model, setup, input, () -> {
                // On success, the task's outputs are stored as the auto-saved snapshot before the
                // future completes, together with a copy of the EQ optimiser model and the
                // acoustic model.
                cmd.addOrOverwriteAutoSavedSnapshot(setup, task[0].getOutLineArray(), task[0].getAmpStackExportFilePath(),
                        task[0].getD3OptimExportXml(), new D4EqOptimiserModel(model.getEqOptimiser()), model.getAcoustic2D(), model);
                done.complete(null);
            }, done::completeExceptionally);
            return null;
        });
        // Waits at most 60 s. A slower solve throws TimeoutException and fails the test.
        done.get(60, TimeUnit.SECONDS);
    }

    @AfterEach
    void leaveSliceView() throws Exception {
        // Leaves the scene after every test, so a failure inside slice view does not carry into
        // the next test.
        ViewerScene.leaveScene();
    }

    @Test
    void sliceSectionIsDrawnAndZonedUndoably() throws Exception {
        Injector in = ViewerScene.newProjectInScene();
        D4SliceModel model = enterSlice(in);
        assertEquals(1, model.getSliceSection().size(), "the floor cut by the array's plane");
        assertTrue(in.getInstance(UIModel.class).getViewMode() == ViewMode.SLICE);
        // The first setup is the point source that enterSlice added before the array.
        SpeakerSetup other = in.getInstance(SoundSystemService.class).getAllSpeakerSetups().get(0);
        assertTrue(other.isDisabled(), "the other setups are off while one array is sliced");
        // With no section drawn, validation returns this message. After drawing it returns null.
        assertEquals("please draw a slice and assign an audience segment", SliceSolvePrerequisites.validate(model));

        drawAudienceSection(in, model);
        // the traced points follow the initial vertex below the array
        assertEquals(model.getInitialUserVertex().getX(), model.getUserSection().getVertex(0).getX(), 1e-9);
        // The initial vertex plus the two traced points.
        assertEquals(3, model.getUserSection().getVertexCount());
        assertFalse(model.getReceiverPoints().isEmpty());
        assertNull(SliceSolvePrerequisites.validate(model));

        SliceCommandUIService cmd = in.getInstance(SliceCommandUIService.class);
        onFx(() -> {
            // Zoning segment 1 as avoid and undoing it restores audience. Deleting the section and
            // undoing that brings back all 3 vertices.
            cmd.setSegmentCoverage(model, 1, CoverageType.AVOID);
            cmd.undo();
            assertEquals(CoverageType.AUDIENCE, model.getUserSection().getSegment(1).getCoverageType());
            cmd.deleteUserSection(model);
            assertNull(model.getUserSection());
            cmd.undo();
            assertEquals(3, model.getUserSection().getVertexCount());
            return null;
        });
        // Leaving the scene must turn the point source back on and return the view mode to normal.
        ViewerScene.leaveScene();
        assertFalse(other.isDisabled(), "back on when the camera has returned");
        assertEquals(ViewMode.NORMAL, in.getInstance(UIModel.class).getViewMode());
    }

    @Test
    void reenteringBeforeTheCameraHasReturnedKeepsTheOtherSetupsOff() throws Exception {
        Injector in = ViewerScene.newProjectInScene();
        enterSlice(in);
        SpeakerSetup array = sliced(in);
        SpeakerSetup other = in.getInstance(SoundSystemService.class).getAllSpeakerSetups().get(0);
        UIModel ui = in.getInstance(UIModel.class);
        onFx(() -> {
            Switch2SliceViewHandler handler = in.getInstance(Switch2SliceViewHandler.class);
            handler.exitSliceView();
            handler.enterSliceView(array);  // Esc, then a double-click on the array at once
            return null;
        });
        // Re-entry is polled up to 50 times at 100 ms, about 5 s.
        for (int i = 0; i < 50 && ui.getD4SliceModel() == null; i++) {
            Thread.sleep(100);
        }
        // The immediate re-entry must keep the point source off, and the single final exit must
        // turn it back on.
        assertTrue(other.isDisabled());
        ViewerScene.leaveScene();
        assertFalse(other.isDisabled(), "restored by the second exit");
    }

    @Test
    void eqSolveSavesSnapshotsThatRecallAndExport() throws Exception {
        Injector in = ViewerScene.newProjectInScene();
        D4SliceModel model = enterSlice(in);
        drawAudienceSection(in, model);
        SpeakerSetup setup = sliced(in);
        SliceCommandUIService cmd = in.getInstance(SliceCommandUIService.class);

        // optimise per box, then Solve EQ
        D4EqOptimiserModel params = new D4EqOptimiserModel(model.getEqOptimiser());
        // A copy of the optimiser params is edited and handed to setEqOptimiserParams. The model's
        // own value is then checked to show the change took effect.
        params.setBoxResolution(1);
        onFx(() -> {
            cmd.setEqOptimiserParams(model, params);
            return null;
        });
        assertEquals(1, model.getEqOptimiser().getBoxResolution());
        solveEq(in, model);
        // The per-box filter XML is kept for comparison with the pairs solve and with the later
        // recall.
        String perBox = setup.getOptimFilterContainerXml();
        assertNotNull(perBox);
        assertTrue(setup.isTFReady());
        assertNotNull(model.getAcoustic2D().getOptimisedResult());
        // solveEq's success callback must have left an auto-saved snapshot.
        assertTrue(cmd.hasAutoSavedSnapshot(setup));

        // name the solve, solve again with pairs of boxes, name that, then recall the first
        assertTrue(onFx(() -> cmd.addSnapshot(setup, "Per box")));
        params.setBoxResolution(2);
        onFx(() -> {
            // A new copy is passed here, not the params object handed over earlier, which has been
            // changed since.
            cmd.setEqOptimiserParams(model, new D4EqOptimiserModel(params));
            return null;
        });
        solveEq(in, model);
        // Box resolution 2 must give filters that differ from the per-box ones.
        assertNotEquals(perBox, setup.getOptimFilterContainerXml());
        assertTrue(onFx(() -> cmd.addSnapshot(setup, "Pairs")));
        List<SliceSnapshot> named = setup.getSliceSnapshots();
        // Snapshots are listed in the order they were named.
        assertEquals(List.of("Per box", "Pairs"), named.stream().map(SliceSnapshot::getName).toList());

        SnapshotRecallTask recall = cmd.recallSnapshot(setup, named.get(0));
        // The recall task runs on its own thread and is waited on for at most 60 s.
        new Thread(recall).start();
        recall.get(60, TimeUnit.SECONDS);
        // the recalled filters' transfer function is rebuilt in the background
        for (int i = 0; i < 100 && !(setup.isTFReady() && perBox.equals(setup.getOptimFilterContainerXml())); i++) {
            Thread.sleep(100);
        }
        // The recalled snapshot becomes the active one.
        assertEquals("Per box", setup.getActiveSnapshotName());
        assertTrue(setup.isTFReady());
        assertEquals(perBox, setup.getOptimFilterContainerXml());

        // export the snapshots as a D3 optimisation bundle and as EASE XGLC
        File bundle = dir.resolve("show.d3p").toFile();
        cmd.exportSnapshotsAsD3OptimBundle(named, bundle);
        try (ZipFile zip = new ZipFile(bundle)) {
            // The bundle has at least one zip entry per exported snapshot, so two snapshots give
            // two or more.
            assertTrue(zip.size() >= 2, "one preset per snapshot");
        }
        File xglc = dir.resolve("show.xglc").toFile();
        // Only the first snapshot is exported to XGLC, and a non-empty file is all that is
        // checked.
        cmd.exportSnapshotsAsEaseXGLC(setup, List.of(named.get(0)), xglc);
        assertTrue(xglc.length() > 0);

        onFx(() -> {
            // Deleting the second snapshot leaves one of the two.
            cmd.deleteSnapshot(setup, named.get(1));
            return null;
        });
        assertEquals(1, setup.getSliceSnapshots().size());
    }

    @Test
    void recallSetsTheAnglesOfEveryBoxType() throws Exception {
        Injector in = ViewerScene.newProjectInScene();
        D4SliceModel model = enterSlice(in);
        drawAudienceSection(in, model);
        SpeakerSetup setup = sliced(in);
        onFx(() -> {
            in.getInstance(ArraySetupUIService.class).changeLimit(setup, "MIXED");   // 6 + 2 cabinets of the two box types
            return null;
        });
        // Cabinets are cast from the flat list once. n is their count, so n - 2 and n - 1 are the
        // last two boxes.
        List<Cabinet> cabs = new SpeakerSetupWrapper(setup).getSpeakerFlatList().stream().map(Cabinet.class::cast).toList();
        int n = cabs.size();
        // The first and last boxes have different library ids, so the angles set below reach the
        // second box type.
        assertNotEquals(cabs.get(0).getLibraryId(), cabs.get(n - 1).getLibraryId(), "two box types");
        onFx(() -> {
            // The last two boxes are splayed to 10 and 15 degrees before solving, so the snapshot
            // holds these angles.
            in.getInstance(ArraySetupUIService.class).changeBoxAngle(setup, cabs.get(n - 2), 10.0);
            in.getInstance(ArraySetupUIService.class).changeBoxAngle(setup, cabs.get(n - 1), 15.0);
            return null;
        });
        solveEq(in, model);
        SliceCommandUIService cmd = in.getInstance(SliceCommandUIService.class);
        assertTrue(onFx(() -> cmd.addSnapshot(setup, "Splayed")));
        // The only snapshot is the one just named.
        SnapshotRecallTask recall = cmd.recallSnapshot(setup, setup.getSliceSnapshots().get(0));
        new Thread(recall).start();
        recall.get(60, TimeUnit.SECONDS);
        onFx(() -> null);  // the recall is applied on the FX thread once the task has succeeded
        List<Cabinet> back = new SpeakerSetupWrapper(setup).getSpeakerFlatList().stream().map(Cabinet.class::cast).toList();
        // After recall, the last two boxes must again be at 10 and 15 degrees.
        assertEquals(List.of(10.0, 15.0), List.of(back.get(n - 2).getTiltAngle(), back.get(n - 1).getTiltAngle()));
    }

    @Test
    void eqSolveFollowsTheTarget() throws Exception {
        Injector in = ViewerScene.newProjectInScene();
        D4SliceModel model = enterSlice(in);
        drawAudienceSection(in, model);
        SpeakerSetup setup = sliced(in);
        solveEq(in, model);
        Acoustic2DModel acoustic = model.getAcoustic2D();
        // deepEquals compares the SPL matrices cell by cell, so any difference shows the solve
        // changed the optimised result.
        assertFalse(Arrays.deepEquals(acoustic.getBaseResult().getSplMatrix().getData(),
                acoustic.getOptimisedResult().getSplMatrix().getData()), "the optimised view differs from the base");
        String filters = setup.getOptimFilterContainerXml();
        D4EqOptimiserModel params = new D4EqOptimiserModel(model.getEqOptimiser());
        // The audience target gain is raised by 3 on a copy of the params, which is then applied
        // on the FX thread.
        params.setAudTargetGain(params.getAudTargetGain() + 3);
        onFx(() -> {
            in.getInstance(SliceCommandUIService.class).setEqOptimiserParams(model, params);
            return null;
        });
        solveEq(in, model);
        // A different target must produce a different filter XML.
        assertNotEquals(filters, setup.getOptimFilterContainerXml());
    }

    @Test
    void addVertexCursorTipSitsAtItsHotspot() throws Exception {
        // Called for its setup of the test context, since the injector itself is not needed here.
        D3TestContext.injector();
        ImageCursor cursor = (ImageCursor) onFx(SliceCursors::getAddVertexCursor);
        // The pixel under the hotspot is read from the cursor image. Its opacity must be above 0,
        // so the hotspot falls on a drawn pixel.
        double tip = cursor.getImage().getPixelReader().getColor((int) cursor.getHotspotX(), (int) cursor.getHotspotY()).getOpacity();
        assertTrue(tip > 0, "the click lands on the drawn arrow tip");
    }

    @Test
    void generatedReceiversStartAtTheMovedCoverageExtent() throws Exception {
        Injector in = ViewerScene.newProjectInScene();
        D4SliceModel model = enterSlice(in);
        drawAudienceSection(in, model);
        SliceCommandUIService cmd = in.getInstance(SliceCommandUIService.class);
        onFx(() -> {
            // The coverage extent start moves to x 9, inside the section from 7 to 12, and the
            // receivers are regenerated from it.
            cmd.setCoverageExtentStart(model, 9, 0);
            cmd.regenerateReceiverSection(model);
            return null;
        });
        // Takes the smallest x among the audience receivers. orElseThrow fails the test if there
        // are none.
        double first = model.getReceiverPoints().stream().filter(p -> p.getCoverageType() == CoverageType.AUDIENCE)
                .mapToDouble(D4ReceiverPoint::getX).min().orElseThrow();
        assertEquals(9, first, 1e-6, "no audience receivers before the extent start");
    }
}
