package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.model.persistence.base.PersistenceParams;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.google.inject.Injector;

import com.evberen.d3.model.persistence.base.PersistenceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1.1, 1.7, 1.2: new project, save it as an XML project file, load it back. */
class ProjectFileJobsTest {

    @TempDir
    Path dir;

    @Test
    void savedProjectLoadsBackTheSame() throws Exception {
        Injector in = D3TestContext.newProject();
        ProjectService projects = in.getInstance(ProjectService.class);
        Project project = projects.getProject();
        assertNotNull(project);
        assertTrue(new GroupWrapper(project.getVenueShell().getRoot()).getAllFaces().isEmpty());

        SpeakerSetup array = onFx(() -> {
            in.getInstance(CommandUIService.class).insertQuadFace();
            Face face = new GroupWrapper(project.getVenueShell().getRoot()).getAllFaces().get(0);
            in.getInstance(CoverageService.class).addAudienceFace(face);
            project.getVenue().setAirTemperature(31.0);
            return in.getInstance(SoundSystemService.class).addSpeakerSetup("DEMOLA");
        });

        Path file = dir.resolve("venue.d3");
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            projects.saveProject(out, PersistenceFormat.XML, new HashMap<>(), new PersistenceParams(), D3TestContext.taskContext());
        }

        D3TestContext.newProject();
        try (InputStream inStream = new FileInputStream(file.toFile())) {
            projects.loadProject(inStream, PersistenceFormat.XML, new PersistenceParams(), D3TestContext.taskContext());
        }
        Project loaded = projects.getProject();
        List<Face> faces = new GroupWrapper(loaded.getVenueShell().getRoot()).getAllFaces();
        assertEquals(1, faces.size());
        QuadFace quad = (QuadFace) faces.get(0);
        assertEquals(10.0, quad.getLength(), 1e-9);
        assertTrue(loaded.getCoverage().isFaceInZone(quad, Coverage.Zone.AUDIENCE));
        assertEquals(31.0, loaded.getVenue().getAirTemperature(), 1e-9);
        assertEquals(1, loaded.getSoundSystem().getSpeakerSetups().size());
        SpeakerSetup back = loaded.getSoundSystem().getSpeakerSetups().get(0);
        assertEquals(array.getName(), back.getName());
        assertEquals(array.getPosition().getZ(), back.getPosition().getZ(), 1e-9);
    }

    private static String savedArrayProjectXml() throws Exception {
        Injector in = D3TestContext.newProject();
        onFx(() -> in.getInstance(SoundSystemService.class).addSpeakerSetup("DEMOLA"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.getInstance(ProjectService.class).saveProject(out, PersistenceFormat.XML, new HashMap<>(), new PersistenceParams(),
                D3TestContext.taskContext());
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Project load(String xml) throws Exception {
        Injector in = D3TestContext.newProject();
        ProjectService projects = in.getInstance(ProjectService.class);
        projects.loadProject(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), PersistenceFormat.XML,
                new PersistenceParams(), D3TestContext.taskContext());
        return projects.getProject();
    }

    @Test
    void versionOneFileIsUpgradedAndLosesItsLegacySnapshots() throws Exception {
        String current = savedArrayProjectXml();
        assertTrue(current.contains("<fileVersion>1.2</fileVersion>"));
        String withSnapshot = current.replace("<libraryId>DEMOLA</libraryId>", "<libraryId>DEMOLA</libraryId>"
                + "<sliceSnapshots><snapshot><name>old</name><snapshotType>USER</snapshotType></snapshot></sliceSnapshots>"
                + "<activeSnapshotName>old</activeSnapshotName>");

        Project v12 = load(withSnapshot);
        assertEquals("1.2", v12.getLoadedFileVersion());
        assertEquals(1, v12.getSoundSystem().getSpeakerSetups().get(0).getSliceSnapshots().size());

        Project v1 = load(withSnapshot.replace("<fileVersion>1.2</fileVersion>", "<fileVersion>1</fileVersion>"));
        assertEquals("1.1", v1.getLoadedFileVersion());
        SpeakerSetup setup = v1.getSoundSystem().getSpeakerSetups().get(0);
        assertEquals("DEMOLA", setup.getLibraryId());
        assertTrue(setup.getSliceSnapshots().isEmpty());
    }

    @Test
    void corruptProjectFileGivesPersistenceException() throws Exception {
        String xml = savedArrayProjectXml();
        PersistenceException cut = assertThrows(PersistenceException.class, () -> load(xml.substring(0, xml.length() / 2)));
        assertEquals(PersistenceException.PROJECT_DATA_CORRUPTED, cut.getErrorType());
        PersistenceException foreign = assertThrows(PersistenceException.class,
                () -> load("<?xml version=\"1.0\"?><playlist><track>1</track></playlist>"));
        assertEquals(PersistenceException.PROJECT_DATA_CORRUPTED, foreign.getErrorType());
    }
}
