/*
 * Runs export jobs on projects from D3TestContext. A six-box WPL array next to a quad audience
 * floor is written by each rigging export action. A D2 .mat file made from the array's slice is
 * loaded and imported back, both as a new array and into an existing one. A chart model exports
 * only its visible traces as CSV. The rigging writers are reached through their private writeTo by
 * reflection, so no save dialog is involved. ViewerScene is left after every test.
 */
package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.common.utils.FileUtils;
import com.evberen.common.utils.math.datasets.ComplexDataSet;
import com.evberen.d3.core.components.charts.model.spl.fr.ChartModel;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Array;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Slice;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.ui.base.actions.d2.D2ArrayImportAction;
import com.evberen.d3.ui.base.actions.d2.D2FileCreateAction;
import com.evberen.d3.ui.base.actions.imports.D2ImportSliceAction;
import com.evberen.d3.ui.base.actions.rigging.AbstractRiggingExportAction;
import com.evberen.d3.ui.base.actions.rigging.Rigging2DDxfExportAction;
import com.evberen.d3.ui.base.actions.rigging.RiggingCsvExportAction;
import com.evberen.d3.ui.base.actions.rigging.RiggingObjExportAction;
import com.evberen.d3.ui.base.actions.rigging.RiggingXldExportAction;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.base.services.slice.TraceableSliceService;
import com.evberen.d3.ui.base.services.speakersetup.ArraySetupUIService;
import com.google.inject.Injector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.collections.FXCollections;

import org.apache.commons.math3.complex.Complex;
import javafx.collections.ObservableMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export jobs: 2D DXF, rigging CSV/OBJ/XLD, frequency-response CSV, D2 .mat creation read back by D2 slice import. */
class ExportJobsTest {

    @TempDir
    Path dir;

    /**
     * Runs after every test, so a scene entered by the D2 test does not carry into the next one.
     */
    @AfterEach
    void leaveScene() throws Exception {
        ViewerScene.leaveScene();
    }

    /** A line array 2 m behind a 10 m x 10 m audience floor, on its centre line. */
    private static SpeakerSetup arrayOverFloor(Injector in) throws Exception {
        // All steps run in one FX task. The first face of the venue root, taken as the floor, is
        // the freshly inserted quad, and the box count is set before the array is relocated and
        // marked initialised.
        return onFx(() -> {
            in.getInstance(CommandUIService.class).insertQuadFace();
            Face floor = new GroupWrapper(in.getInstance(ProjectService.class).getProject().getVenueShell().getRoot()).getAllFaces().get(0);
            in.getInstance(CoverageService.class).addAudienceFace(floor);
            SpeakerSetup array = in.getInstance(SoundSystemService.class).addSpeakerSetup("WPL");
            ArraySetupUIService arrays = in.getInstance(ArraySetupUIService.class);
            arrays.changeBoxesCount(array, "WPL", 6);
            QuadFace quad = (QuadFace) floor;
            // on the floor's centre line, a little outside it, looking along it
            arrays.relocate(array, new Point(quad.getInsertX() - 2, quad.getInsertY(), 8));
            array.setInitialised(true);
            return array;
        });
    }

    /** Runs the action's own file writing, as performAction does after the save dialog. */
    private static String write(Injector in, AbstractRiggingExportAction action, File target) throws Exception {
        // The action is made with new, so the injector must fill its members first. Then writeTo
        // is invoked with the project's sound system and the base name "show".
        in.injectMembers(action);
        SoundSystem soundSystem = in.getInstance(ProjectService.class).getProject().getSoundSystem();
        java.lang.reflect.Method writeTo = AbstractRiggingExportAction.class.getDeclaredMethod("writeTo", File.class, SoundSystem.class, String.class);
        writeTo.setAccessible(true);
        return (String) writeTo.invoke(action, target, soundSystem, "show");
    }

    @Test
    void riggingExportsAreWritten() throws Exception {
        Injector in = D3TestContext.newProject();
        SpeakerSetup array = arrayOverFloor(in);

        File dxf = dir.resolve("show_Main.dxf").toFile();
        write(in, new Rigging2DDxfExportAction(), dxf);
        String dxfText = Files.readString(dxf.toPath());
        // A valid DXF needs a SECTION marker and a trailing EOF, plus at least one line-type
        // entity for the drawn array.
        assertTrue(dxfText.contains("SECTION") && dxfText.strip().endsWith("EOF"));
        assertTrue(dxfText.contains("LINE") || dxfText.contains("POLYLINE") || dxfText.contains("LWPOLYLINE"));

        File csv = dir.resolve("show_rigging.csv").toFile();
        write(in, new RiggingCsvExportAction(), csv);
        byte[] csvBytes = Files.readAllBytes(csv.toPath());
        // The file opens with the UTF-8 byte order mark, which decodes to one char, so
        // substring(1) drops it. What is left is a header and one row for the single setup, whose
        // fourth column is the setup's box count.
        assertEquals((byte) 0xEF, csvBytes[0], "UTF-8 byte order mark");
        List<String> rows = new String(csvBytes, StandardCharsets.UTF_8).substring(1).lines().toList();
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("Setup,Model"));
        assertTrue(rows.get(1).startsWith(array.getName() + ",WPL,"), rows.get(1));
        assertEquals(String.valueOf(new SpeakerSetupWrapper(array).getSpeakerFlatList().size()), rows.get(1).split(",")[3]);

        File zip = dir.resolve("show_VW.zip").toFile();
        write(in, new RiggingObjExportAction(), zip);
        List<String> entries = new ArrayList<>();
        // The zip must hold exactly the .obj and then the .mtl. The OBJ names that mtl and
        // contains both vertex and face lines.
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().map(ZipEntry::getName).forEach(entries::add);
            String obj = new String(z.getInputStream(z.getEntry("show_VW.obj")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(obj.contains("mtllib show_VW.mtl"));
            assertTrue(obj.lines().anyMatch(l -> l.startsWith("v ")) && obj.lines().anyMatch(l -> l.startsWith("f ")));
        }
        assertEquals(List.of("show_VW.obj", "show_VW.mtl"), entries);

        File xld = dir.resolve("show.xld").toFile();
        write(in, new RiggingXldExportAction(), xld);
        String xldText = Files.readString(xld.toPath());
        // The XLD text uses CRLF line ends and names the array.
        assertTrue(xldText.contains("\r\n"));
        assertTrue(xldText.contains(array.getName()));
    }

    /** The program's D2 slice import, run with what its wizard hands over. */
    public static class D2Import extends D2ImportSliceAction {
        /**
         * Reaches processSpeakers by filling the settings map with the two keys the wizard hands
         * over. The instance comes from the injector, so its injected members are set.
         */
        void importArray(D2Slice slice, String libraryId) {
            ObservableMap<String, Object> settings = FXCollections.observableHashMap();
            settings.put("selectedSlice", slice);
            settings.put("selectedArrayLibraryId", libraryId);
            processSpeakers(settings);
        }
    }

    @Test
    void d2FileCreatedFromAnArrayImportsBack() throws Exception {
        Injector in = ViewerScene.newProjectInScene();
        SpeakerSetup array = arrayOverFloor(in);
        onFx(() -> {
            // Tilting the fourth box (index 3) to 5 gives the file a non-default angle, which the
            // check below expects at index 2 of the pin positions.
            in.getInstance(ArraySetupUIService.class).changeBoxAngle(array, (Cabinet) new SpeakerSetupWrapper(array).getSpeakerFlatList().get(3), 5);
            return null;
        });
        File mat = dir.resolve(array.getName() + ".mat").toFile();

        // the steps of D2FileCreateAction's task
        File csv = dir.resolve("slice.csv").toFile();
        onFx(() -> {
            in.getInstance(TraceableSliceService.class).exportSlice2Csv(array, csv);
            return null;
        });
        File template = FileUtils.extractResourceToTempFile(D2FileCreateAction.class, "empty.mat", "empty", ".mat");
        OptCoreService optCore = in.getInstance(OptCoreService.class);
        optCore.createD2MatFile(template.getAbsolutePath(), mat.getAbsolutePath(), csv.getAbsolutePath());
        // A MAT-file's header alone is 128 bytes, so a longer file holds data beyond it.
        assertTrue(mat.length() > 128);

        // the wizard's first page loads the slices, then Finish imports the array
        List<D2Slice> slices = optCore.loadD2Slices(mat.getAbsolutePath());
        assertEquals(1, slices.size());
        D2Slice slice = slices.get(0);
        assertTrue(slice.getPoints().size() >= 2, "the floor's section");
        D2Array d2Array = slice.getD2Array();
        int boxes = new SpeakerSetupWrapper(array).getSpeakerFlatList().size();
        assertEquals(boxes, d2Array.getBoxTypeId().length);
        assertEquals(8, d2Array.getPosition().getZ(), 1e-6);

        // The injector and the loaded slice outlive the project swap, so the import lands in an
        // empty sound system and exactly one setup is expected.
        D3TestContext.newProject();
        onFx(() -> {
            in.getInstance(D2Import.class).importArray(slice, "WPL");
            return null;
        });
        List<SpeakerSetup> setups = in.getInstance(ProjectService.class).getProject().getSoundSystem().getSpeakerSetups();
        assertEquals(1, setups.size());
        assertEquals(array.getName(), setups.get(0).getName());
        // the file's box count, set on the box type whose id is the library id
        assertEquals(boxes, new SpeakerSetupWrapper(setups.get(0)).getSpeakerFlatList().size());
        assertEquals(8, setups.get(0).getPosition().getZ(), 1e-6);

        // Import D2 array settings into a selected array of the default count: the file's count and pins
        SpeakerSetup selected = onFx(() -> in.getInstance(SoundSystemService.class).addSpeakerSetup("WPL"));
        // importD2Slice is private and is invoked reflectively on the FX thread. It must raise the
        // selected array from the default count to the file's box count and tilt each cabinet to
        // its pin value.
        java.lang.reflect.Method importD2Slice = D2ArrayImportAction.class.getDeclaredMethod("importD2Slice", SpeakerSetup.class, D2Slice.class);
        importD2Slice.setAccessible(true);
        onFx(() -> importD2Slice.invoke(in.getInstance(D2ArrayImportAction.class), selected, slice));
        List<AbstractSpeaker> cabinets = new SpeakerSetupWrapper(selected).getSpeakerFlatList();
        assertEquals(boxes, cabinets.size());
        assertEquals(5, d2Array.getPinPositions()[2]);
        // Cabinet i is compared with pin i, so the file must not hold more pins than the array has
        // cabinets, or get(i) throws.
        for (int i = 0; i < d2Array.getPinPositions().length; i++) {
            assertEquals(d2Array.getPinPositions()[i], ((Cabinet) cabinets.get(i)).getTiltAngle(), 1e-9);
        }
    }

    @Test
    void frequencyResponsesOnTheChartAreExportedAsCsv() throws Exception {
        // the frequency-response dialog pushes each trace into its chart model; export writes the shown ones
        ChartModel chart = new ChartModel();
        chart.pushComplexData("Mic 1", List.of(new ComplexDataSet(100, new Complex(1, 0)), new ComplexDataSet(1000, new Complex(0, 0.1))));
        chart.setVisible("Mic 1", true);
        chart.pushComplexData("Preview", List.of(new ComplexDataSet(100, new Complex(2, 0))));
        chart.setVisible("Preview", false);
        chart.exportChartData(dir.toString());

        // Preview is hidden, so the export writes only Mic 1.csv.
        assertEquals(List.of(dir.resolve("Mic 1.csv")), Files.list(dir).toList());
        List<String> rows = Files.readAllLines(dir.resolve("Mic 1.csv"));
        // Magnitudes 1 and 0.1 become 0 and -20 dB, since 20·log10 of 0.1 is -20. The file holds
        // one row of dB values and then one row of frequencies (100 and 1000).
        assertEquals(List.of("0.0,-20.0", "100.0,1000.0"), rows);
    }
}
