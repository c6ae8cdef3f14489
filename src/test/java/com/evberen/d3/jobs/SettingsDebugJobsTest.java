/*
 * Covers settings and debug jobs, each test from its own injector or viewer scene. The preferences
 * dialog saves the backup folder, and the Debug tab shows the speaker library path when production
 * is off. A UnitsSpinner steps on the mouse wheel and selects its text on a click, and receiver
 * points render as spheres. The GPU SPL call dumps CSV files, a face merge that fails without the
 * core's venue interface leaves the faces as they were, and a CSV export fires no saved event. The
 * slice export asks for a device, and the schema tool writes Java classes. Tests that change
 * shared config or services put the old state back in a finally block, so the change ends with the
 * test.
 */
package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.common.core.services.model.project.events.ProjectSavedListener;
import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.common.speaker.library.xsd.SpeakerLibrarySchema;
import com.evberen.common.utils.events.EventsService;
import com.evberen.common.utils.taskprogress.NullProgressDelegate;
import com.evberen.common.utils.xml.SchemaToJavaGenerator;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.optcore.OptCoreLifecycleService;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.soundpressure.SPLListener;
import com.evberen.d3.core.soundpressure.SPLTaskCallGPU;
import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.spl.ReceiverPoint;
import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.SPLFace;
import com.evberen.d3.ui.base.actions.debug.ExportSlice2CsvAction;
import com.evberen.d3.ui.base.actions.debug.MergeFacesAction;
import com.evberen.d3.ui.base.components.dialogs.preferences.PreferencesDialog;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.base.services.concurency.D3TasksManagerService;
import com.evberen.d3.ui.base.services.ProjectUIService;
import com.evberen.d3.ui.base.services.SceneManagerUIService;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.soundpressure.SplDataCollector;
import com.google.inject.Injector;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.shape.Sphere;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings jobs (backup folder, the Debug tab) and the -debug jobs: the loudspeaker test's spinners, receiver
 * points, SPL dumps, CSV exports, slice export, and the schema tool.
 */
class SettingsDebugJobsTest {

    /**
     * The SPL dump files, the CSV export and the generated schema classes are written to this
     * per-test temporary directory.
     */
    @TempDir
    Path dir;

    @AfterEach
    void leaveScene() throws Exception {
        // Closes any scene a test opened with newProjectInScene, so it does not carry into the
        // next test.
        ViewerScene.leaveScene();
    }

    /** The field of that id on the settings tab of that id. */
    private static <T extends Node> T field(PreferencesDialog dialog, String tabId, String fieldId) {
        // The dialog content is a TabPane, each tab's content a ScrollPane, and the field is found
        // by CSS id; a missing tab throws, while a missing field returns null.
        TabPane tabs = (TabPane) dialog.getDialogPane().getContent();
        Tab tab = tabs.getTabs().stream().filter(t -> tabId.equals(t.getId())).findFirst().orElseThrow();
        // The cast is unchecked, so a wrong type only fails where the caller assigns the result.
        @SuppressWarnings("unchecked")
        T node = (T) ((ScrollPane) tab.getContent()).getContent().lookup("#" + fieldId);
        return node;
    }

    @Test
    void backupFolderIsSaved() throws Exception {
        Injector in = D3TestContext.injector();
        D3UserConfig config = in.getInstance(D3UserConfig.class);
        // The previous value is kept so the finally block can restore it.
        String before = config.getProperty("backup.subdirectory");
        try {
            onFx(() -> {
                PreferencesDialog dialog = in.getInstance(PreferencesDialog.class);
                TextField folder = field(dialog, "generalTab", "backupSubdirectoryField");
                folder.setText("Old versions");
                DialogPane pane = dialog.getDialogPane();
                // Firing APPLY makes the dialog store its fields in the config, which the check
                // below reads.
                pane.getButtonTypes().stream().filter(b -> b.getButtonData() == ButtonBar.ButtonData.APPLY)
                        .map(b -> (Button) pane.lookupButton(b)).findFirst().orElseThrow().fire();
                return null;
            });
            // The text typed in the dialog comes back through the config accessor.
            assertEquals("Old versions", config.backupSubdirectory());
        } finally {
            config.setProperty("backup.subdirectory", before);
        }
    }

    @Test
    void speakerLibraryIsOnTheDebugTabAndTheTdrFilesShip() throws Exception {
        Injector in = D3TestContext.injector();
        D3AppConfig appConfig = in.getInstance(D3AppConfig.class);
        // The production flag is saved first so the finally block can restore it.
        String production = appConfig.getProperty("production");
        appConfig.setProperty("production", "false");   // as -debug sets it
        try {
            // With production off, the Debug tab must carry the speaker library path field.
            TextField library = onFx(() -> field(in.getInstance(PreferencesDialog.class), "debugTab", "speakerLibraryPathField"));
            assertNotNull(library);
        } finally {
            appConfig.setProperty("production", production);
        }
        // the Windows TDR delay check box runs regedit on these, resolved against the working directory
        assertTrue(new File("TdrDelay_20secs.reg").isFile());
        assertTrue(new File("TdrDelay_reset.reg").isFile());
    }

    @Test
    void spinnerStepsOnTheWheelAndAClickSelectsItsText() throws Exception {
        // Only called for its setup of the test context; the injector it returns is not used.
        D3TestContext.injector();
        onFx(() -> {
            // The spinner is placed in a scene so that events fired at it have a scene to be
            // dispatched in.
            UnitsSpinner aim = new UnitsSpinner("deg", -90, 90);
            new Scene(new Group(aim));
            // A wheel event with a vertical delta of -40 steps the value once downwards, to -1 as
            // asserted.
            Event.fireEvent(aim, new ScrollEvent(ScrollEvent.SCROLL, 0, 0, 0, 0, false, false, false, false, false, false,
                    0, -40, 0, -40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
            assertEquals(-1.0, aim.getValue(), 1e-9);
            // A single primary click that did not move since the press; the editor should then
            // select all its text.
            Event.fireEvent(aim.getEditor(), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, true, null));
            // The selected text equals the whole text, so the click selected everything.
            assertEquals(aim.getEditor().getText(), aim.getEditor().getSelectedText());
            return null;
        });
    }

    @Test
    void receiverPointsAreShownWhenSet() throws Exception {
        Injector in = ViewerScene.newProjectInScene();
        D3UserConfig config = in.getInstance(D3UserConfig.class);
        // The previous value is kept so the finally block can restore it.
        String before = config.getProperty("show.receiver.points");
        try {
            config.setProperty("show.receiver.points", "true");
            Group shown = onFx(() -> {
                in.getInstance(CommandUIService.class).insertQuadFace();
                Project project = in.getInstance(ProjectService.class).getProject();
                // The inserted face is wrapped as an SPL face carrying three receiver points, one
                // triangle over indices 0, 1 and 2, and one SPL level per point.
                SPLFace face = new SPLFace(new GroupWrapper(project.getVenueShell().getRoot()).getAllFaces().get(0));
                face.setReceiverPoints(List.of(new ReceiverPoint(new double[] {0, 0, 0}), new ReceiverPoint(new double[] {1, 0, 0}),
                        new ReceiverPoint(new double[] {0, 1, 0})));
                face.setReceiverPointsMeshTriangles(new int[][] {{0, 1, 2}});
                face.setSpl(new float[] {80, 85, 90});
                // Announcing the face's SPL as ready makes the coverage view draw it as if a
                // calculation had just finished.
                project.getSPLModel().invokeFaceSplReady(face);
                return in.getInstance(SceneManagerUIService.class).findFxGroup(Object3DGroup.COVERAGE);
            });
            // With receiver points shown, one sphere is drawn per point, so three points give
            // three spheres.
            assertEquals(3, onFx(() -> shown.lookupAll("Sphere").stream().filter(n -> n instanceof Sphere).count()));
        } finally {
            config.setProperty("show.receiver.points", before);
        }
    }

    @Test
    void fastPathDumpsSummedPressureAndSpl() throws Exception {
        Injector in = D3TestContext.newFastPathProject();
        // Builds an audience face with a DEMOPS speaker, giving the collector something to
        // calculate; the returned setup is not used.
        SpeakerSetup speaker = D3TestContext.audienceFaceWith(in, "DEMOPS");
        var splData = onFx(() -> in.getInstance(SplDataCollector.class).collectSplData(new NullProgressDelegate()));
        SPLTaskCallGPU call = in.getInstance(SPLTaskCallGPU.class);
        call.setDataDumpDir(dir.toFile());   // as SPLTask hands on the dump folder of Debug > Dump SPL Data
        // The test lists the folder right after execute returns, so it relies on the dumps being
        // written by then; the listener is empty because only the files matter.
        call.execute(new NullProgressDelegate(), splData, new SPLListener() {
            public void handleSPLStarted() {
            }

            public void handleSPLFinished() {
            }

            public void handleSPLCancelled() {
            }

            public void handleSPLBatchStateChanged(SPLCalcBatch batch) {
            }
        });
        List<String> dumped;
        // The directory stream is closed by the try block once the names are collected.
        try (var files = Files.list(dir)) {
            dumped = files.map(f -> f.getFileName().toString()).toList();
        }
        // Expects a summed pressure file and a per-frequency total pressure file starting with
        // "f".
        assertTrue(dumped.stream().anyMatch(f -> f.endsWith("-summed-pressure-real.csv")), dumped.toString());
        assertTrue(dumped.stream().anyMatch(f -> f.startsWith("f") && f.endsWith("-total-pressure.csv")), dumped.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aFailedFaceMergeKeepsTheZoneFaces() throws Exception {
        Injector in = D3TestContext.newProject();
        // as started with -no-optcore: the core has no venue interface, so the merge throws
        java.lang.reflect.Field field = OptCoreLifecycleService.class.getDeclaredField("interfacesMap");
        // The field is private, so reflection is used to reach the service's map of core
        // interfaces.
        field.setAccessible(true);
        Map<Class<?>, Object> interfaces = (Map<Class<?>, Object>) field.get(in.getInstance(OptCoreLifecycleService.class));
        // Removing the Venue entry makes the merge fail; the removed object is kept so it can be
        // restored.
        Object venue = interfaces.remove(D3Export9.Venue.class);
        try {
            onFx(() -> {
                in.getInstance(CommandUIService.class).insertQuadFace();
                var root = in.getInstance(ProjectService.class).getProject().getVenueShell().getRoot();
                List<Face> faces = new GroupWrapper(root).getAllFaces();
                in.getInstance(CoverageService.class).addAudienceFace(faces.get(0));
                // The merge is started with the only face in the audience zone; after it fails,
                // the face list must equal the list taken before.
                in.getInstance(MergeFacesAction.class).performAction();
                assertEquals(faces, new GroupWrapper(root).getAllFaces());
                return null;
            });
        } finally {
            // The interface goes back into the map whatever the outcome, so the service is
            // restored.
            interfaces.put(D3Export9.Venue.class, venue);
        }
    }

    @Test
    void exportLeavesTheProjectUnsaved() throws Exception {
        Injector in = D3TestContext.newProject();
        // A one-element array lets the listener lambda set a flag the test can read.
        boolean[] saved = {false};
        ProjectSavedListener listener = () -> saved[0] = true;
        EventsService events = in.getInstance(EventsService.class);
        events.registerEventHandler(listener);
        try {
            File csv = dir.resolve("venue.csv").toFile();
            onFx(() -> {
                // The export runs as the "export-project" task; the loop below waits up to 10
                // seconds for it to end.
                in.getInstance(ProjectUIService.class).exportProject(csv, PersistenceFormat.CSV);
                return null;
            });
            D3TasksManagerService tasks = in.getInstance(D3TasksManagerService.class);
            for (int i = 0; i < 100 && onFx(() -> tasks.isRunning("export-project")); i++) {
                Thread.sleep(100);
            }
            // An empty round trip through onFx, so that any FX work the ending task queued before
            // it has run before the checks.
            onFx(() -> null);
            assertTrue(csv.isFile());
            assertFalse(saved[0], "an export is no save");
        } finally {
            // Unregistered in finally so the listener does not outlive the test.
            events.unregisterEventHandler(listener);
        }
    }

    @Test
    void sliceExportWithAFaceSelectedAsksForADevice() throws Exception {
        Injector in = ViewerScene.newProjectInScene();
        onFx(() -> {
            in.getInstance(CommandUIService.class).insertQuadFace();
            Face face = new GroupWrapper(in.getInstance(ProjectService.class).getProject().getVenueShell().getRoot()).getAllFaces().get(0);
            // A face is selected instead of a loudspeaker, which is the case the slice export must
            // refuse.
            in.getInstance(SelectionUIService.class).select(face);
            return null;
        });
        ExportSlice2CsvAction action = in.getInstance(ExportSlice2CsvAction.class);
        // The action is queued with runLater because it opens a dialog; the test thread then polls
        // up to 10 seconds for it.
        Platform.runLater(() -> action.handle(new ActionEvent()));
        Optional<Window> dialog = Optional.empty();
        for (int i = 0; i < 100 && dialog.isEmpty(); i++) {
            Thread.sleep(100);
            dialog = onFx(() -> Window.getWindows().stream()
                    .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane).findFirst());
        }
        Window shown = dialog.orElseThrow();
        String text = onFx(() -> {
            String content = ((DialogPane) shown.getScene().getRoot()).getContentText();
            ((Stage) shown).close();
            return content;
        });
        assertEquals("Please select a device to export slice for.", text);
    }

    @Test
    void schemaToolGeneratesTheSpeakerLibraryClasses() {
        // The generator takes the schema and an output directory and writes the speaker library
        // classes under a "generated" folder there.
        SchemaToJavaGenerator.main(SpeakerLibrarySchema.SPEAKER, dir.toString());
        assertTrue(Files.isRegularFile(dir.resolve("generated/SM.java")));
    }
}
