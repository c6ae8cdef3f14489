package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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
}
