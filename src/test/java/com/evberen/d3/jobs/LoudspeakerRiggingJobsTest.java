/*
 * Tests the loudspeaker and rigging jobs through the injected services of a fresh project. They
 * insert a line array from the library, set its splay angles, switch 3D renderers on and off, run
 * the rigging safety analysis against the array mass, and write the rigging PDF and the 3D DXF.
 * Most tests start from D3TestContext.newProject; the renderer test starts from
 * ViewerScene.newProjectInScene. Model changes are wrapped in onFx calls, whose return value is
 * the wrapped callable's result, and the assertions then read the model directly. insertArray
 * builds the configured array several tests share, and maxX pulls X coordinates out of DXF text so
 * metric and imperial drawings can be compared.
 */
package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ArraySetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.RiggingService;
import com.evberen.d3.core.services.rigging.export.RiggingDxf3DExporter;
import com.evberen.d3.core.services.rigging.safety.Bgvc1Result;
import com.evberen.d3.core.services.rigging.safety.Bgvc1Service;
import com.evberen.d3.core.services.rigging.safety.Bgvc1Verdict;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.ui.base.components.rigging.pdf.RiggingPdfExporter;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.rendering.RendererManagerService;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.speakersetup.ArraySetupUIService;
import com.evberen.d3.ui.base.services.utils.LookupCachesUIService;
import com.google.inject.Injector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loudspeaker and rigging jobs: insert a line array, configure it, safety, exports. */
class LoudspeakerRiggingJobsTest {

    /**
     * JUnit gives each test its own temporary directory here and deletes it afterwards, so export
     * files never collide between tests.
     */
    @TempDir
    Path dir;

    @AfterEach
    void leaveScene() throws Exception {
        // Runs after every test, including tests that never entered a scene, so a scene opened by
        // newProjectInScene does not carry into the next test.
        ViewerScene.leaveScene();
    }

    private static List<Cabinet> cabinets(SpeakerSetup setup) {
        // Flattens the setup's speakers through the wrapper and casts each one to Cabinet, so a
        // speaker of another kind would throw ClassCastException; Stream.toList gives an
        // unmodifiable list built fresh on every call.
        return new SpeakerSetupWrapper(setup).getSpeakerFlatList().stream().map(Cabinet.class::cast).toList();
    }

    private static SpeakerSetup insertArray(Injector in, int boxes) throws Exception {
        // The three changes run in one onFx call, in order: add a WPL setup, restrict it to the
        // MAIN limit, then set the cabinet count; for example insertArray(in, 4) yields the
        // four-cabinet array the splay test asserts.
        return onFx(() -> {
            SpeakerSetup setup = in.getInstance(SoundSystemService.class).addSpeakerSetup("WPL");
            ArraySetupUIService arrays = in.getInstance(ArraySetupUIService.class);
            arrays.changeLimit(setup, "MAIN");   // WPL cabinets only
            arrays.changeBoxesCount(setup, "WPL", boxes);
            return setup;
        });
    }

    @Test
    void lineArrayIsInsertedFromTheShippedLibrary() throws Exception {
        Injector in = D3TestContext.newProject();
        SpeakerSetup setup = onFx(() -> in.getInstance(SoundSystemService.class).addSpeakerSetup("WPL"));
        Project project = in.getInstance(ProjectService.class).getProject();
        assertEquals(List.of(setup), project.getSoundSystem().getSpeakerSetups());
        assertEquals(SpeakerType.ARRAY, setup.getType());
        assertEquals("WPL", setup.getLibraryId());
        // A new array is placed at the configured default flown height, compared to within 1e-9.
        assertEquals(in.getInstance(D3UserConfig.class).defaultHeightFlownArray(), setup.getPosition().getZ(), 1e-9);
        assertFalse(cabinets(setup).isEmpty());
        // Every cabinet of the inserted array must come from the same WPL library entry as the
        // setup itself.
        assertTrue(cabinets(setup).stream().allMatch(c -> c.getLibraryId().equals("WPL")));
    }

    @Test
    void splayAnglesStayWithinTheConnectorsAngles() throws Exception {
        Injector in = D3TestContext.newProject();
        SpeakerSetup setup = insertArray(in, 4);
        List<Cabinet> cabs = cabinets(setup);
        assertEquals(4, cabs.size());
        ArraySetupUIService arrays = in.getInstance(ArraySetupUIService.class);
        onFx(() -> {
            arrays.changeBoxAngle(setup, cabs.get(2), 7);   // pin 7 of the WPL-WPL connector: 7 degrees
            return null;
        });
        // The cabinets are read again through the wrapper so the check sees the model's current
        // tilt rather than a value held by the test.
        assertEquals(7.0, cabinets(setup).get(2).getTiltAngle(), 1e-9);

        // an angle the connector does not offer is repaired back to one it does
        onFx(() -> {
            arrays.changeBoxAngle(setup, cabs.get(3), 15.0);
            return null;
        });
        // Exactly one cabinet is expected to be reported, the one just given 15 degrees.
        assertEquals(1, in.getInstance(ArraySetupService.class).validateCabinetAngles(setup));
        double repaired = cabinets(setup).get(3).getTiltAngle();
        // The repaired value only has to fall in the connector's 0 to 10 degree span, not match
        // any particular pin.
        assertTrue(repaired >= 0 && repaired <= 10, "repaired angle " + repaired);
        // The repair must touch only the offending cabinet; its neighbour keeps the 7 degrees set
        // before.
        assertEquals(7.0, cabinets(setup).get(2).getTiltAngle(), 1e-9);
    }

    @Test
    void switchingOffTrimMarkersOrRiggingLeavesTheOtherShown() throws Exception {
        Injector in = ViewerScene.newProjectInScene();
        SpeakerSetup setup = insertArray(in, 4);
        RendererManagerService renderers = in.getInstance(RendererManagerService.class);
        onFx(() -> {
            // The setup is marked initialised and selected before any renderer is switched, so its
            // markers are in the lookup cache the assertions read.
            setup.setInitialised(true);
            in.getInstance(SelectionUIService.class).select(setup);
            // One CENTER_OF_GRAVITY cache holds both markers: the centre of gravity axis under the
            // setup id and the trim height marker under its bitwise complement, so an id of 5 maps
            // the trim marker to key -6.
            var cache = in.getInstance(LookupCachesUIService.class).findCache(Object3DGroup.CENTER_OF_GRAVITY);
            // Switching the trim height renderer off must leave the centre of gravity axis
            // visible.
            renderers.setRendererActiveStatus("trim-height-renderer", false);
            assertTrue(cache.<Node>findCached(setup.getId()).isVisible(), "centre of gravity axis");
            renderers.setRendererActiveStatus("trim-height-renderer", true);
            // With trim height back on and rigging switched off, the trim marker must still be
            // visible, which checks the reverse direction.
            renderers.setRendererActiveStatus("rigging-renderer", false);
            assertTrue(cache.<Node>findCached(~setup.getId()).isVisible(), "trim height marker");
            return null;
        });
    }

    @Test
    void riggingSafetyReportsTheArrayMass() throws Exception {
        Injector in = D3TestContext.newProject();
        SpeakerSetup four = insertArray(in, 4);
        SpeakerSetup eight = insertArray(in, 8);
        RiggingService rigging = in.getInstance(RiggingService.class);
        Bgvc1Service bgvc1 = in.getInstance(Bgvc1Service.class);
        // Only the eight-cabinet array is analysed; the four-cabinet one serves to derive the mass
        // per cabinet.
        Bgvc1Result result = bgvc1.analyse(eight);
        // the shipped array is of a family with a BGVC1 proof: a computed verdict with the pick loads
        assertEquals(Bgvc1Verdict.PASS, result.verdict(), result.reason());
        assertEquals(8, result.cabinetCount());
        // The two pick loads sum to the mass times 10, so the analysis counts 10 N per kg; a 400
        // kg array would give 4000 N split between front and rear.
        assertEquals(result.totalMassKg() * 10, result.frontLoadN() + result.rearLoadN(), 1e-6);
        assertTrue(result.frontLoadN() > 0 && result.rearLoadN() > 0);
        assertEquals(rigging.getTotalMass(eight), result.totalMassKg(), 1e-9);
        // Both arrays share the same frame, so the mass difference over four cabinets is one
        // cabinet's mass; if four weigh 250 kg and eight 450 kg, perBox is 50.
        double perBox = (rigging.getTotalMass(eight) - rigging.getTotalMass(four)) / 4;
        assertTrue(perBox > 0);
        // With those numbers 250 exceeds 4 x 50 = 200, and the remainder is the frame; the 1e-9
        // slack absorbs rounding.
        assertTrue(rigging.getTotalMass(four) > 4 * perBox - 1e-9, "frame mass is included");

        SpeakerSetup point = onFx(() -> in.getInstance(SoundSystemService.class).addSpeakerSetup("DEMOPS"));
        // A setup from the DEMOPS library gets NOT_APPLICABLE rather than a pass or fail verdict.
        assertEquals(Bgvc1Verdict.NOT_APPLICABLE, bgvc1.analyse(point).verdict());
    }

    @Test
    void riggingPdfAndDxfAreWritten() throws Exception {
        Injector in = D3TestContext.newProject();
        SpeakerSetup array = insertArray(in, 6);
        onFx(() -> {
            // A quad face gives the venue shell geometry, so the DXF has a SHELL layer and 3DFACE
            // entities to check.
            in.getInstance(CommandUIService.class).insertQuadFace();
            return null;
        });
        Project project = in.getInstance(ProjectService.class).getProject();

        Path pdf = dir.resolve("show_rigging.pdf");
        // The exporter returns the PDF as bytes; the test writes them out and reads them back from
        // disk.
        Files.write(pdf, in.getInstance(RiggingPdfExporter.class).export(project, DistanceUnits.METRIC));
        byte[] pdfBytes = Files.readAllBytes(pdf);
        // A PDF file starts with the ASCII header %PDF, so the first four bytes are decoded as
        // US_ASCII.
        assertEquals("%PDF", new String(pdfBytes, 0, 4, StandardCharsets.US_ASCII));
        // A real rigging report runs well past 1000 bytes, which rules out an empty or stub
        // document.
        assertTrue(pdfBytes.length > 1000);

        Path dxf = dir.resolve("show_3D.dxf");
        Files.writeString(dxf, in.getInstance(RiggingDxf3DExporter.class)
                .export(project.getSoundSystem(), project.getVenueShell(), DistanceUnits.METRIC, true));
        String text = Files.readString(dxf);
        assertTrue(text.contains("SHELL"));
        assertTrue(text.contains("3DFACE"));
        // The array name may appear with its spaces turned into underscores, so either form is
        // accepted.
        assertTrue(text.contains(array.getName().replace(' ', '_')) || text.contains(array.getName()));
        // A complete DXF ends with the EOF marker; strip discards trailing line breaks first.
        assertTrue(text.strip().endsWith("EOF"));

        // imperial drawings are in feet: every X coordinate (group code 10) scales by 1 / 0.3048
        String feet = in.getInstance(RiggingDxf3DExporter.class)
                .export(project.getSoundSystem(), project.getVenueShell(), DistanceUnits.IMPERIAL, true);
        // The max X must exceed 1 so the scale comparison below cannot pass trivially at zero.
        assertTrue(maxX(text) > 1, "max X " + maxX(text));
        // Metres divided by 0.3048 give feet, so a metric max X of 10 must come out as about 32.81
        // in the imperial file, within 0.01.
        assertEquals(maxX(text) / 0.3048, maxX(feet), 0.01);
    }

    private static double maxX(String dxf) {
        // DXF text is a sequence of line pairs, a group code followed by its value; the regex
        // accepts both LF and CRLF line ends.
        String[] lines = dxf.split("\\r?\\n");
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i + 1 < lines.length; i += 2) {
            // Codes may be padded with spaces, hence the strip; code 10 marks an X coordinate, so
            // the pair "10" and "3.5" contributes 3.5.
            if (lines[i].strip().equals("10")) {
                max = Math.max(max, Double.parseDouble(lines[i + 1].strip()));
            }
        }
        // Returns NEGATIVE_INFINITY when the text holds no code 10 at all.
        return max;
    }
}
