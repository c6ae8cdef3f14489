/*
 * Sends projects through the persistence layer and through the UI save and open flow. It covers an
 * XML round trip that carries UI data, compressed saves with backups through ProjectUIService, a
 * close whose chosen save fails, file version upgrades, YAML loading, loudspeakers missing from
 * the library, corrupt input, and a full disk. Each test builds its project from
 * D3TestContext.newProject. savedArrayProjectXml and load let the format tests edit saved XML as a
 * string before loading it again. UI calls go through onFx or Platform.runLater, while awaitTasks
 * and press poll from the test thread until background tasks end or until a dialog appears.
 */
package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.common.javafx.components.fxviewer.CameraPreset;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.model.persistence.base.PersistenceParams;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.ui.base.services.speakersetup.ArraySetupUIService;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.base.services.ProjectUIService;
import com.evberen.d3.ui.base.services.concurency.D3TasksManagerService;
import com.google.inject.Injector;

import com.evberen.d3.model.persistence.base.PersistenceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** New project, save it as an XML project file, load it back. */
class ProjectFileJobsTest {

    /**
     * A fresh temporary directory per test holds the project files, the backup folder and
     * temporary files, so those checks see only this test's output.
     */
    @TempDir
    Path dir;

    @Test
    void savedProjectLoadsBackTheSame() throws Exception {
        Injector in = D3TestContext.newProject();
        ProjectService projects = in.getInstance(ProjectService.class);
        Project project = projects.getProject();
        assertNotNull(project);
        // A new project starts with no faces, so the quad inserted below is the only face and
        // index 0 finds it.
        assertTrue(new GroupWrapper(project.getVenueShell().getRoot()).getAllFaces().isEmpty());

        // All the model edits run in one onFx call; the audience zone and height need the face, so
        // the face is inserted first.
        SpeakerSetup array = onFx(() -> {
            in.getInstance(CommandUIService.class).insertQuadFace();
            Face face = new GroupWrapper(project.getVenueShell().getRoot()).getAllFaces().get(0);
            in.getInstance(CoverageService.class).addAudienceFace(face);
            project.getVenue().setAirTemperature(31.0);
            in.getInstance(CoverageService.class).setAudienceHeight(face, 1.2);
            SpeakerSetup setup = in.getInstance(SoundSystemService.class).addSpeakerSetup("WPL");
            ArraySetupUIService arrays = in.getInstance(ArraySetupUIService.class);
            arrays.changeLimit(setup, "MAIN");
            arrays.changeBoxesCount(setup, "WPL", 6);
            // The fifth cabinet (index 4) gets 6 degrees and the whole array is then tilted by -4,
            // giving both a per-box angle and a setup tilt to check after loading.
            arrays.changeBoxAngle(setup, (Cabinet) new SpeakerSetupWrapper(setup).getSpeakerFlatList().get(4), 6);
            arrays.tilt(setup, -4.0);
            return setup;
        });
        // The splay angles are taken after all edits so they can be compared array-wise with the
        // loaded setup.
        double[] angles = new SpeakerSetupWrapper(array).getAllAngles();

        CameraPreset balcony = new CameraPreset("Balcony");
        balcony.setXPos(3.5);
        // UI data travels beside the project: a mutable copy holding one camera preset under
        // "camera-presets" is saved and must come back from loadProject.
        Map<String, Object> uiData = new HashMap<>(Map.of("camera-presets", List.of(balcony)));
        Path file = dir.resolve("venue.d3");
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            projects.saveProject(out, PersistenceFormat.XML, uiData, new PersistenceParams(), D3TestContext.taskContext());
        }

        // A fresh project is created before loading; the load still goes through the
        // ProjectService obtained above.
        D3TestContext.newProject();
        Map<String, Object> extra;
        try (InputStream inStream = new FileInputStream(file.toFile())) {
            // loadProject returns the UI data map saved with the file, which is where the camera
            // presets come back.
            extra = projects.loadProject(inStream, PersistenceFormat.XML, new PersistenceParams(), D3TestContext.taskContext());
        }
        List<?> presets = (List<?>) extra.get("camera-presets");
        assertEquals(1, presets.size());
        assertEquals("Balcony", ((CameraPreset) presets.get(0)).getName());
        assertEquals(3.5, ((CameraPreset) presets.get(0)).getXPos(), 1e-9);
        Project loaded = projects.getProject();
        List<Face> faces = new GroupWrapper(loaded.getVenueShell().getRoot()).getAllFaces();
        assertEquals(1, faces.size());
        QuadFace quad = (QuadFace) faces.get(0);
        // 10.0 is the length the inserted quad face is expected to have, so it shows the geometry
        // survived unchanged.
        assertEquals(10.0, quad.getLength(), 1e-9);
        assertTrue(loaded.getCoverage().isFaceInZone(quad, Coverage.Zone.AUDIENCE));
        assertEquals(31.0, loaded.getVenue().getAirTemperature(), 1e-9);
        assertEquals(1, loaded.getSoundSystem().getSpeakerSetups().size());
        SpeakerSetup back = loaded.getSoundSystem().getSpeakerSetups().get(0);
        assertEquals(array.getName(), back.getName());
        assertEquals(array.getPosition().getZ(), back.getPosition().getZ(), 1e-9);
        assertEquals("MAIN", back.getLimitId());
        assertEquals(-4.0, back.getTilt(), 1e-9);
        // Each splay angle must match its saved value within 1e-9, including the 6 degrees set on
        // the fifth cabinet.
        assertArrayEquals(angles, new SpeakerSetupWrapper(back).getAllAngles(), 1e-9);
        assertEquals(1.2, loaded.getCoverage().getAudienceHeight(quad), 1e-9);
    }

    /** Waits until no background task of the program (save, load) is left. */
    private static void awaitTasks(Injector in) throws Exception {
        // Task state is read through onFx each time, and the loop gives up after 600 polls of 50
        // ms, about 30 seconds.
        D3TasksManagerService tasks = in.getInstance(D3TasksManagerService.class);
        for (int i = 0; i < 600 && onFx(tasks::isAnyTaskRunning); i++) {
            Thread.sleep(50);
        }
        // If a task is still running after the wait, the test fails here rather than reading a
        // half-saved or half-loaded state.
        assertFalse(onFx(tasks::isAnyTaskRunning));
    }

    @Test
    void saveAndOpenThroughTheProjectUiServiceUseACompressedFileWithBackups() throws Exception {
        Injector in = D3TestContext.newProject();
        ProjectUIService ui = in.getInstance(ProjectUIService.class);
        ProjectService projects = in.getInstance(ProjectService.class);
        SpeakerSetup array = onFx(() -> in.getInstance(SoundSystemService.class).addSpeakerSetup("WPL"));
        // Setting the project file gives saveProject a target in the temporary directory.
        File file = dir.resolve("show.d3").toFile();
        projects.getProject().setProjectFile(file);

        // saveProject returns true once the save is started; the file write itself runs as a
        // background task, so awaitTasks has to follow.
        assertTrue(onFx(ui::saveProject));
        awaitTasks(in);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            // The saved file is a zip archive whose first entry is named "project".
            assertEquals("project", zip.getNextEntry().getName());
        }
        assertTrue(onFx(ui::saveProject));   // saving over the file keeps the previous one as a backup
        awaitTasks(in);
        // Backups go into a D3_Backups folder beside the project file, and after two saves exactly
        // one backup exists; listFiles returns null if the folder is missing, hence the null
        // check.
        File[] backups = dir.resolve("D3_Backups").toFile().listFiles();
        assertNotNull(backups);
        assertEquals(1, backups.length);
        // No .tmp file may be left beside the project after the saves have completed.
        assertFalse(new File(file.getPath() + ".tmp").exists());

        onFx(() -> {
            // Closing and loading happen in one FX call; the load then continues as a task, which
            // awaitTasks waits for.
            ui.closeProject();
            ui.loadProject(file);
            return null;
        });
        awaitTasks(in);   // queued behind the load the FX thread starts
        Project loaded = projects.getProject();
        // The loaded project keeps the file it came from as its project file.
        assertEquals(file, loaded.getProjectFile());
        // The single setup is identified by name, since the loaded setup is a new object.
        assertEquals(List.of(array.getName()), loaded.getSoundSystem().getSpeakerSetups().stream().map(SpeakerSetup::getName).toList());
    }

    /** Presses the button of that kind in the dialog that is showing. */
    private static void press(ButtonBar.ButtonData kind) throws Exception {
        boolean pressed = false;
        // Up to 100 tries with a 100 ms pause before each, so a dialog has about 10 seconds to
        // appear.
        for (int i = 0; i < 100 && !pressed; i++) {
            Thread.sleep(100);
            // Each try scans all open windows for one whose root is a DialogPane and fires the
            // first button with matching ButtonData on the FX thread; a miss returns false and the
            // loop tries again.
            pressed = onFx(() -> Window.getWindows().stream()
                    .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot())
                    .flatMap(p -> p.getButtonTypes().stream().filter(b -> b.getButtonData() == kind).map(p::lookupButton))
                    .findFirst().map(b -> {
                        ((Button) b).fire();
                        return true;
                    }).orElse(false));
        }
        // The test fails if no such button turned up before the tries ran out.
        assertTrue(pressed, "no dialog with a " + kind + " button");
    }

    @Test
    void projectStaysOpenWhenTheSaveChosenOnClosingFails() throws Exception {
        Injector in = D3TestContext.newProject();
        Project project = in.getInstance(ProjectService.class).getProject();
        project.setProjectFile(dir.resolve("moved/show.d3").toFile());   // its folder is gone
        onFx(() -> {
            // Marking the project dirty makes closing ask whether to save first.
            in.getInstance(UIModel.class).getIndicators().setProjectDirty(true);
            return null;
        });
        // closeProject is queued with runLater inside a FutureTask rather than run through onFx,
        // so the test thread is free to press the dialog buttons while the close is waiting on
        // them.
        FutureTask<Boolean> close = new FutureTask<>(in.getInstance(ProjectUIService.class)::closeProject);
        Platform.runLater(close);
        // YES chooses to save before closing; the save fails because the project folder does not
        // exist.
        press(ButtonBar.ButtonData.YES);
        // After the failed save the close reports false, and the same project object stays open.
        assertFalse(close.get(60, TimeUnit.SECONDS));
        assertSame(project, in.getInstance(ProjectService.class).getProject());
        press(ButtonBar.ButtonData.OK_DONE);   // the save's error
        onFx(() -> {
            // The dirty flag is cleared so that a later close of this project does not ask to save
            // again.
            in.getInstance(UIModel.class).getIndicators().setProjectDirty(false);
            return null;
        });
    }

    private static String savedArrayProjectXml() throws Exception {
        // Builds a project with one WPL setup and saves it in memory as XML; the format tests edit
        // this text before loading it.
        Injector in = D3TestContext.newProject();
        onFx(() -> in.getInstance(SoundSystemService.class).addSpeakerSetup("WPL"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.getInstance(ProjectService.class).saveProject(out, PersistenceFormat.XML, new HashMap<>(), new PersistenceParams(),
                D3TestContext.taskContext());
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Project load(String xml) throws Exception {
        // Loads the text into a newly created project and returns the result; invalid data
        // surfaces as PersistenceException, as the corrupt file test expects.
        Injector in = D3TestContext.newProject();
        ProjectService projects = in.getInstance(ProjectService.class);
        projects.loadProject(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), PersistenceFormat.XML,
                new PersistenceParams(), D3TestContext.taskContext());
        return projects.getProject();
    }

    @Test
    void versionOneFileIsUpgradedAndLosesItsLegacySnapshots() throws Exception {
        String current = savedArrayProjectXml();
        // A current save writes file version 1.2, which the replace below depends on.
        assertTrue(current.contains("<fileVersion>1.2</fileVersion>"));
        // A sliceSnapshots element and its active snapshot name are spliced in right after the
        // setup's libraryId element.
        String withSnapshot = current.replace("<libraryId>WPL</libraryId>", "<libraryId>WPL</libraryId>"
                + "<sliceSnapshots><snapshot><name>old</name><snapshotType>USER</snapshotType></snapshot></sliceSnapshots>"
                + "<activeSnapshotName>old</activeSnapshotName>");

        Project v12 = load(withSnapshot);
        assertEquals("1.2", v12.getLoadedFileVersion());
        // A version 1.2 file keeps the injected snapshot.
        assertEquals(1, v12.getSoundSystem().getSpeakerSetups().get(0).getSliceSnapshots().size());

        // The same text marked as version 1 is upgraded on load: it reports 1.1, keeps the library
        // id, and drops the snapshots.
        Project v1 = load(withSnapshot.replace("<fileVersion>1.2</fileVersion>", "<fileVersion>1</fileVersion>"));
        assertEquals("1.1", v1.getLoadedFileVersion());
        SpeakerSetup setup = v1.getSoundSystem().getSpeakerSetups().get(0);
        assertEquals("WPL", setup.getLibraryId());
        assertTrue(setup.getSliceSnapshots().isEmpty());
    }

    @Test
    void currentYamlProjectLoadsWithoutOldFormatRenames() throws Exception {
        // A minimal version 2 YAML project whose shell has one group child named "hfBoost stage".
        String yaml = """
                header:
                  file-version: 2
                venue:
                  airTemperature: 21.0
                  airHumidity: 50.0
                  shell: !d3obj {root: !d3obj {metadata: {id: !long '1', class: &group com.evberen.d3.model.project.venue.shell.Group},
                      children: [!d3obj {name: hfBoost stage, children: [], metadata: {id: !long '2', class: *group}}]}}
                  layers: !d3obj {layers: []}
                soundsystem: !d3obj {speakers: [], inputsettings: !d3obj {spectrumType: music}}
                symmetry: !d3obj {symmetry-planes: [], symmetry-groups: []}
                coverage: !d3obj {}
                microphones: !d3obj {microphones: []}
                """;
        ProjectService projects = D3TestContext.newProject().getInstance(ProjectService.class);
        projects.loadProject(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)), PersistenceFormat.YAML,
                new PersistenceParams(), D3TestContext.taskContext());
        // The child's name must come back exactly as written, with no renaming applied on load.
        assertEquals("hfBoost stage", projects.getProject().getVenueShell().getRoot().getChildren().get(0).getName());
    }

    @Test
    void loudspeakerMissingFromTheLibraryIsListedAndLeftOut() throws Exception {
        // Replaces the setup's library id with one absent from the library, so the loader cannot
        // rebuild that loudspeaker.
        String xml = savedArrayProjectXml().replace("<libraryId>WPL</libraryId>", "<libraryId>RETIRED_LA</libraryId>");
        Injector in = D3TestContext.newProject();
        ProjectService projects = in.getInstance(ProjectService.class);
        // The params object is kept because the loader reports skipped loudspeakers through it.
        PersistenceParams params = new PersistenceParams();
        projects.loadProject(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), PersistenceFormat.XML, params,
                D3TestContext.taskContext());
        // "Speaker 1" is the name the setup was given when it was added; the list is shown in the
        // failure message.
        assertTrue(params.getInvalidSpeakerNames() != null && params.getInvalidSpeakerNames().contains("Speaker 1"),
                String.valueOf(params.getInvalidSpeakerNames()));
        // The unresolvable setup is left out, leaving the project with no setups.
        assertTrue(projects.getProject().getSoundSystem().getSpeakerSetups().isEmpty());
    }

    @Test
    void corruptProjectFileGivesPersistenceException() throws Exception {
        String xml = savedArrayProjectXml();
        // XML cut in half is not well formed, and it must give PROJECT_DATA_CORRUPTED rather than
        // some other error.
        PersistenceException cut = assertThrows(PersistenceException.class, () -> load(xml.substring(0, xml.length() / 2)));
        assertEquals(PersistenceException.PROJECT_DATA_CORRUPTED, cut.getErrorType());
        // Well-formed XML that is not a project must give the same PROJECT_DATA_CORRUPTED error.
        PersistenceException foreign = assertThrows(PersistenceException.class,
                () -> load("<?xml version=\"1.0\"?><playlist><track>1</track></playlist>"));
        assertEquals(PersistenceException.PROJECT_DATA_CORRUPTED, foreign.getErrorType());
    }

    @Test
    void saveOntoAFullDiskGivesIOException() throws Exception {
        Injector in = D3TestContext.newProject();
        onFx(() -> in.getInstance(SoundSystemService.class).addSpeakerSetup("WPL"));
        // /dev/full is a device on which every write fails for lack of space, so this test needs
        // an OS that provides it.
        try (OutputStream full = new FileOutputStream("/dev/full")) {
            // The write error must reach the caller as an IOException from saveProject.
            assertThrows(java.io.IOException.class, () -> in.getInstance(ProjectService.class).saveProject(full,
                    PersistenceFormat.XML, new HashMap<>(), new PersistenceParams(), D3TestContext.taskContext()));
        }
    }
}
