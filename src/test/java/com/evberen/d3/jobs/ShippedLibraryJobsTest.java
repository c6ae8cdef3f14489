/*
 * Drives whole user jobs through the injected application and checks their outcome on the shipped
 * speaker library. Two tests build an EQ-solved line array in slice view with SliceJobsTest's
 * helpers and store it as the snapshot "Solved". One then exports that array as a D3P bundle, and
 * the other normalises its headroom. A cluster test drives the cluster and HF gain panels through
 * private fields read by reflection. Three tests call the legacy library, filter parameter
 * serialisation and the legacy FIR response directly. UI work runs through D3TestContext.onFx, and
 * each test is followed by leaving the viewer scene.
 */
package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.common.javafx.utils.NodeFxUtils;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.xsd.speaker.LimitType;
import com.evberen.d3.core.optcore.JOptCoreServiceLegacy;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.speakerlibrary.model.filters.FilterData;
import com.evberen.d3.speakerlibrary.model.filters.FilterDataParam;
import com.evberen.d3.ui.base.components.dialogs.d2p.D3PExportDialog;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.slice.SliceSnapshotService;
import com.evberen.d3.ui.base.services.soundsystem.HeadroomNormalisationService;
import com.evberen.d3.ui.base.utils.D3Pair;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.HFGainWidget;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.base.AbstractSpeakerWidget;
import com.google.inject.Injector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javafx.scene.Parent;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ojalgo.matrix.store.GenericStore;

/**
 * Jobs that need the shipped library: Export D3P and Normalise Headroom of an optimised array of the line array's
 * family, and a cluster from the legacy library configured from its panels.
 */
class ShippedLibraryJobsTest {

    /**
     * JUnit gives each test a fresh temporary directory, and the exported bundle is written there.
     */
    @TempDir
    Path dir;

    @AfterEach
    void leaveScene() throws Exception {
        // Runs after each test, failed ones included, so the next test does not start inside a
        // scene this one entered.
        ViewerScene.leaveScene();
    }

    /** The shipped line array, EQ-solved in slice view and saved as a user snapshot. */
    private static SpeakerSetup optimisedArray(Injector in) throws Exception {
        // Enters slice view, draws and zones the audience section, then solves EQ. Each helper
        // works on what the one before produced, so this order is fixed.
        D4SliceModel model = SliceJobsTest.enterSlice(in);
        SliceJobsTest.drawAudienceSection(in, model);
        SliceJobsTest.solveEq(in, model);
        SpeakerSetup setup = SliceJobsTest.sliced(in);
        // addSnapshot reports success as a boolean. The name "Solved" is what the export test
        // expects to find listed.
        assertTrue(onFx(() -> in.getInstance(SliceCommandUIService.class).addSnapshot(setup, "Solved")));
        // Leaves the scene before returning, so callers carry on in normal view with the setup
        // still holding its solved filters and snapshot.
        ViewerScene.leaveScene();
        return setup;
    }

    @Test
    void exportD3PListsTheOptimisedArrayAndWritesItsBundle() throws Exception {
        Injector in = ViewerScene.newProjectInScene();
        optimisedArray(in);
        D3PExportDialog dialog = onFx(() -> in.getInstance(D3PExportDialog.class));
        // getSelectedEntries is reached by reflection and made accessible, then invoked on the FX
        // thread.
        Method selected = D3PExportDialog.class.getDeclaredMethod("getSelectedEntries");
        selected.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<SliceSnapshotService.D3OptimBundleEntry> entries =
                (List<SliceSnapshotService.D3OptimBundleEntry>) onFx(() -> selected.invoke(dialog));
        // Exactly one entry is selected: the snapshot saved by optimisedArray.
        assertEquals(List.of("Solved"), entries.stream().map(e -> e.snapshot().getName()).toList());
        // The button of the first button type must be enabled, so the dialog can be confirmed with
        // this selection.
        assertFalse(dialog.getDialogPane().lookupButton(dialog.getDialogPane().getButtonTypes().get(0)).isDisabled());

        File bundle = dir.resolve("show.d3p").toFile();
        // The export runs on the test thread, and the zip is read back once it returns.
        in.getInstance(SliceSnapshotService.class).exportD3OptimBundle(entries, bundle);
        try (ZipFile zip = new ZipFile(bundle)) {
            // One selected snapshot gives one entry in the bundle.
            assertEquals(1, zip.size());
        }
    }

    @Test
    void normaliseHeadroomChangesTheOptimisedArraysGains() throws Exception {
        Injector in = ViewerScene.newProjectInScene();
        SpeakerSetup setup = optimisedArray(in);
        HeadroomNormalisationService headroom = in.getInstance(HeadroomNormalisationService.class);
        // The solved array must be the only one offered for normalisation.
        assertEquals(List.of(setup), headroom.findNormalisableArrays());
        // The filter XML is kept as a string, so any change made by normalise shows as inequality.
        String before = setup.getOptimFilterContainerXml();
        // normalise returns an Optional, and a present value means it produced a result for this
        // setup.
        assertTrue(onFx(() -> headroom.normalise(setup)).isPresent());
        assertNotEquals(before, setup.getOptimFilterContainerXml());
    }

    /**
     * Reads a field by name. getDeclaredField looks only at the runtime class itself, so a field
     * declared in a superclass throws NoSuchFieldException.
     */
    private static Object field(Object widget, String name) throws Exception {
        Field f = widget.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(widget);
    }

    /** Picks the combo item whose value is {@code value}, as a click in the drop-down does. */
    private static <T> void choose(ComboBox<D3Pair<T>> combo, T value) throws Exception {
        onFx(() -> {
            // Items are matched by equals on their values, so a boxed 3 finds the pair holding 3.
            // orElseThrow fails the test when no item matches.
            combo.setValue(combo.getItems().stream().filter(p -> p.getValue().equals(value)).findFirst().orElseThrow());
            return null;
        });
    }

    private static List<Double> tilts(SpeakerSetup setup) {
        // Every flat-list speaker is cast to Cabinet, so a non-cabinet entry throws
        // ClassCastException. The tilts come back in flat-list order.
        return new SpeakerSetupWrapper(setup).getSpeakerFlatList().stream().map(c -> ((Cabinet) c).getTiltAngle()).toList();
    }

    @Test
    @SuppressWarnings("unchecked")
    void clusterIsInsertedAndItsPanelsConfigureIt() throws Exception {
        Injector in = D3TestContext.newProject();
        SpeakerSetup cluster = onFx(() -> in.getInstance(SoundSystemService.class).addSpeakerSetup("DEMOCL"));
        // The inserted cluster starts with two boxes tilted 0 and 20 degrees.
        assertEquals(List.of(0.0, 20.0), tilts(cluster));

        // the cluster panel: box count, then a setup of that count
        Class<?> panelClass = Class.forName("com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.ClusterConfigWidget");
        // The panel class is built through the injector and then cast to its AbstractSpeakerWidget
        // base.
        AbstractSpeakerWidget panel = (AbstractSpeakerWidget) onFx(() -> in.getInstance(panelClass));
        onFx(() -> {
            // The selection is set before the combos are touched, so their changes apply to this
            // cluster.
            panel.setSelection(cluster);
            return null;
        });
        choose((ComboBox<D3Pair<Integer>>) field(panel, "boxesCountComboBox"), 3);
        // With three boxes the added box comes in at 20, giving 0, 20, 20.
        assertEquals(List.of(0.0, 20.0, 20.0), tilts(cluster));
        choose((ComboBox<D3Pair<Integer>>) field(panel, "boxesCountComboBox"), 2);
        // DCL2_40 is chosen with the count back at 2. It retilts the second box from 20 to 40 and
        // becomes the setup's limit id.
        choose((ComboBox<D3Pair<String>>) field(panel, "setupComboBox"), "DCL2_40");
        assertEquals(List.of(0.0, 40.0), tilts(cluster));
        assertEquals("DCL2_40", cluster.getLimitId());

        // the HF gain panel: the second cabinet's spinner
        HFGainWidget hf = onFx(() -> in.getInstance(HFGainWidget.class));
        // The second box, index 1 of the flat list, is the one whose spinner is set.
        Cabinet second = (Cabinet) new SpeakerSetupWrapper(cluster).getSpeakerFlatList().get(1);
        onFx(() -> {
            hf.setSelection(cluster);
            // The spinner is found inside cabinetsLayout by its user data, which is the cabinet
            // itself, and by its CSS class.
            UnitsSpinner spinner = (UnitsSpinner) NodeFxUtils.findChildByUserDataAndCssClass(
                    (Parent) field(hf, "cabinetsLayout"), second, "cabinet-gain-spinner");
            // A value set through the value factory must pass on to the cabinet's HF gain.
            spinner.getValueFactory().setValue(3.0);
            return null;
        });
        assertEquals(3.0, second.getHFGain(), 1e-9);
    }

    @Test
    void legacyLimitBlockListsEachLimitsBoxTypes() throws Exception {
        ISpeakerLibrary library = D3TestContext.injector().getInstance(ISpeakerLibrary.class);
        // Finds the limit DCL2_40 in the DEMOCL limit block. orElseThrow fails the test if it is
        // absent.
        LimitType limit = library.getLimitBlock("DEMOCL").getLimits().getLimit().stream()
                .filter(l -> l.getInternalName().equals("DCL2_40")).findFirst().orElseThrow();
        LimitType.BoxTypes.BoxType boxType = limit.getBoxTypes().getBoxType().get(0);
        // The box type's max number as read from the limit must equal the one findLimitBoxType
        // returns for the same block, limit and box type name.
        assertEquals(library.findLimitBoxType("DEMOCL", "DCL2_40", boxType.getInternalName()).getMaxNumber(), boxType.getMaxNumber());
    }

    @Test
    void legacyFilterParamWrittenOutReadsBackItsDefaultAndRange() throws Exception {
        FilterDataParam gain = new FilterDataParam();
        gain.setName("Gain");
        // The current value is set but never checked. Only the default and the range must survive
        // the round trip.
        gain.setCurrentValue(-3.0);
        gain.setDefaultValue(1.5);
        gain.setRange(new Object[]{-12.0, 12.0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes into an in-memory buffer, whose bytes are then read into a fresh param.
        gain.write(new DataOutputStream(bytes));
        FilterDataParam back = new FilterDataParam();
        back.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(1.5, back.getDefaultValue());
        // assertArrayEquals compares the range element by element, so both bounds, -12.0 and 12.0,
        // must come back.
        assertArrayEquals(new Object[]{-12.0, 12.0}, back.getRange());
    }

    @Test
    void legacyFirOfOneSampleDelayLagsTheOutputByOneSample() throws Exception {
        Injector in = D3TestContext.injector();
        // a legacy FIR filter whose impulse [0, 1] delays by one sample; at fs/4 that is a quarter turn behind
        FilterData fir = new FilterData();
        fir.setType("FIR");
        List<FilterDataParam> params = new ArrayList<>();
        // Each row holds a parameter name and its current value. Length 2 matches the two taps of
        // the impulse.
        Object[][] values = {{"Bypass", false}, {"Sample Rate", 48000.0}, {"Length", 2.0}, {"Impulse", new Object[]{0.0, 1.0}}};
        for (Object[] value : values) {
            FilterDataParam param = new FilterDataParam();
            param.setName((String) value[0]);
            param.setCurrentValue(value[1]);
            params.add(param);
        }
        fir.setParams(params);
        // Only one frequency, 12000 Hz, is asked for, and its complex response is read as element
        // (0, 0) of the collected matrix.
        var response = in.getInstance(JOptCoreServiceLegacy.class).calculateEQChannel(List.of(fir), new double[]{12000.0})
                .collect(GenericStore.COMPLEX).get(0, 0);
        // At 48000 Hz sampling, 12000 Hz is ω = 2π·12000/48000 = π/2. A one-sample delay gives
        // e^{-jπ/2} = 0 − 1j, hence real 0 and imaginary -1.
        assertEquals(0.0, response.getReal(), 1e-9);
        assertEquals(-1.0, response.getImaginary(), 1e-9);
    }
}
