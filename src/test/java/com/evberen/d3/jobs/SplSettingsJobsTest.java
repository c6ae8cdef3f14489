/*
 * Checks that settings made through the model reach the SPL calculation and related views. Covered
 * here are input and source settings with environment values in the collected SPL data, mute and
 * inversion pushed from an input group to its setups, a weighting change marking the project
 * dirty, the auto colour scale width, and the input EQ legend. Each test builds its project
 * through D3TestContext and does its model work inside onFx, returning null because onFx takes a
 * value-returning block. SplData is read only through collect, after every setter has run.
 */
package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.common.ui.components.filtereq.EQGraph;
import com.evberen.common.ui.components.filtereq.model.FilterEQModel;
import com.evberen.common.utils.taskprogress.NullProgressDelegate;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.core.soundpressure.datastores.SpeakerData;
import com.evberen.d3.core.soundpressure.datastores.SplData;
import com.evberen.d3.core.updater.base.ModelUpdaterService;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.input.InputFilterSetFactory;
import com.evberen.d3.model.project.soundsystem.input.InputSettings;
import com.evberen.d3.model.project.soundsystem.input.Weighting;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.SPLColorService;
import com.evberen.d3.ui.base.soundpressure.SplDataCollector;
import com.evberen.d3.ui.base.updater.parameters.ProjectDirtyUpdater;
import com.google.inject.Injector;

import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

/** SPL jobs: input signal and bandwidth, source level/delay/polarity and input EQ, groups; environment. */
class SplSettingsJobsTest {

    /**
     * Builds the SPL data from the model state at the moment of the call, with a progress delegate
     * that reports nowhere, so it must come after the settings it is meant to see.
     */
    private static SplData collect(Injector in) {
        return in.getInstance(SplDataCollector.class).collectSplData(new NullProgressDelegate());
    }

    @Test
    void inputSignalSourceSettingsAndEnvironmentReachTheSplCalculation() throws Exception {
        Injector in = D3TestContext.newProject();
        onFx(() -> {
            Project project = in.getInstance(ProjectService.class).getProject();
            SoundSystemService sound = in.getInstance(SoundSystemService.class);
            // The assertions below read this setup as entry 0 of the collected speaker list.
            SpeakerSetup setup = sound.addSpeakerSetup("DEMOPS");

            // environment widget
            project.getVenue().setAirTemperature(28);
            project.getVenue().setAirHumidity(70);
            // parameters widget: input level and band
            InputSettings input = sound.getInputSettings();
            input.setInputGain(3);
            input.setFreqStart(100);
            input.setFreqStop(1000);
            // sources row: level, delay, polarity
            setup.setInputGain(-2);
            setup.setInputDelay(4.5);
            setup.setInputInverted(true);

            SplData data = collect(in);
            // Environment slot 0 holds the temperature and slot 2 the humidity; slot 1 is not
            // checked here.
            assertEquals(28, data.getEnvironment()[0], 1e-9);
            assertEquals(70, data.getEnvironment()[2], 1e-9);
            assertEquals(3, data.getInputGain(), 1e-9);
            var f = data.getFreqVector();
            // The start index is the first frequency at or above 100: the value there is at least
            // 100 and the one before it is below 100.
            assertTrue(f.getValue(data.getFrqStartIndex()) >= 100 && f.getValue(data.getFrqStartIndex() - 1) < 100);
            // The stop index is the last frequency below 1000, so 1000 itself lies outside the
            // band; both checks read a neighbour index and so need the band strictly inside the
            // vector.
            assertTrue(f.getValue(data.getFrqStopIndex()) < 1000 && f.getValue(data.getFrqStopIndex() + 1) >= 1000);

            SpeakerData speaker = data.getSpeakersData().get(0);
            // System gain 3 plus source gain -2 gives 1.
            assertEquals(1, speaker.getInputGain(), 1e-9, "system plus source gain");
            assertEquals(4.5, speaker.getInputDelay(), 1e-9);
            assertTrue(speaker.isInputInverted());
            return null;
        });
    }

    @Test
    void inputGroupMutesAndInvertsItsSetups() throws Exception {
        Injector in = D3TestContext.newProject();
        onFx(() -> {
            SoundSystemService sound = in.getInstance(SoundSystemService.class);
            // Two WPL setups go into the group and the DEMOPS setup stays outside it, so its state
            // shows that changes stay within the group.
            SpeakerSetup left = sound.addSpeakerSetup("WPL");
            SpeakerSetup right = sound.addSpeakerSetup("WPL");
            SpeakerSetup fill = sound.addSpeakerSetup("DEMOPS");
            GroupItemsModel groups = sound.getSoundSystem().getGroupItemsModel();

            D3InputGroup mains = new D3InputGroup("Mains", in);
            // The group holds base speakers made from the setups, yet the assertions below read
            // mute and inversion on the setups themselves.
            mains.getSpeakers().addAll(sound.createBaseSpeaker(left), sound.createBaseSpeaker(right));
            groups.getAllGroups().add(mains);

            mains.setMuted(true);
            assertTrue(left.isMuted() && right.isMuted());
            assertFalse(fill.isMuted());
            // A muted setup is left out of the collected data, so only the fill's id remains.
            assertArrayEquals(new long[] {fill.getId()},
                    collect(in).getSpeakersData().stream().mapToLong(SpeakerData::getId).toArray());

            right.setMuted(false);  // one setup unmuted on its own row: the group is partly muted
            // With one member unmuted, the full mute flag clears while the partial flag is set.
            assertFalse(mains.mutedProperty().get());
            assertTrue(mains.partialMutedProperty().get());

            mains.setInverted(true);
            assertTrue(left.isInputInverted() && right.isInputInverted());
            assertFalse(fill.isInputInverted());
            return null;
        });
    }

    @Test
    void changedWeightingMarksTheProjectModified() throws Exception {
        // The dirty updater is registered on this injector before the project exists; newProject's
        // return value is discarded and all later lookups go through in.
        Injector in = D3TestContext.injector();
        // as Display3 starts it: the updater that makes closing the project ask to save the changes
        onFx(() -> {
            in.getInstance(ModelUpdaterService.class).registerModelUpdater(in.getInstance(ProjectDirtyUpdater.class));
            return null;
        });
        D3TestContext.newProject();
        onFx(() -> {
            var indicators = in.getInstance(UIModel.class).getIndicators();
            InputSettings input = in.getInstance(SoundSystemService.class).getInputSettings();
            // parameters widget
            input.setWeighting(Weighting.A);
            // Without the registered updater the indicator would not be expected to change.
            assertTrue(indicators.isProjectDirty());
            return null;
        });
    }

    @Test
    void autoColourScaleKeepsARangeThatSplitsIntoItsSteps() throws Exception {
        Injector in = D3TestContext.newProject();
        D3UserConfig config = in.getInstance(D3UserConfig.class);
        // Both values are saved so the finally block can restore them, even if the assertion
        // fails.
        String auto = config.getProperty("auto.spl");
        String range = config.getProperty("spl.range");
        try {
            config.setProperty("auto.spl", "true");
            config.setProperty("spl.range", "36");  // six steps of 6 dB
            Pair<Double, Double> scale = in.getInstance(SPLColorService.class).getSplRange();
            // Only the width is checked, since the auto scale may place the range anywhere: right
            // minus left must be 36.
            assertEquals(36, scale.getRight() - scale.getLeft(), 1e-9);
        } finally {
            config.setProperty("auto.spl", auto);
            config.setProperty("spl.range", range);
        }
    }

    /** The graph of a source's input EQ pane, built as the pane builds it. */
    private static EQGraph inputEqGraph(Injector in, FilterEQModel model) {
        // The filter set and frequency vector must both be set before initialize, and the graph is
        // initialized only after the model.
        model.setFilterSet(InputFilterSetFactory.eqCurveView(InputFilterSetFactory.create()));
        model.setFreqVector(in.getInstance(DeviceLibraryService.class).getFreqVector());
        model.initialize();
        EQGraph graph = in.getInstance(EQGraph.class);
        graph.initialize(model);
        return graph;
    }

    @Test
    void curveQueuedWithALegendShowsTheLegendUnderTheInputEqGraph() throws Exception {
        Injector in = D3TestContext.newProject();
        onFx(() -> {
            FilterEQModel model = in.getInstance(FilterEQModel.class);
            EQGraph graph = inputEqGraph(in, model);
            // Queues a curve named Peak 1 with its flag set to true.
            model.getPendingChartData().add(new com.evberen.common.utils.Pair<>("Peak 1", true));
            model.dispose();
            // Index 0 is the chart and index 1 the legend box that the next test casts to HBox.
            assertEquals(2, graph.getChildren().size(), "the chart and its legend");
            return null;
        });
    }

    @Test
    void inputEqLegendCheckboxHidesItsOwnCurveAfterTheLegendIsRenewed() throws Exception {
        Injector in = D3TestContext.newProject();
        onFx(() -> {
            FilterEQModel model = in.getInstance(FilterEQModel.class);
            EQGraph graph = inputEqGraph(in, model);
            model.getPendingChartData().add(new com.evberen.common.utils.Pair<>("Peak 1", true));
            // The same name is queued twice, yet the test expects the legend to label the second
            // curve Peak 2; if no such checkbox exists, get() throws NoSuchElementException.
            model.getPendingChartData().add(new com.evberen.common.utils.Pair<>("Peak 1", true));
            ((HBox) graph.getChildren().get(1)).getChildren().stream().map(CheckBox.class::cast)
                    .filter(c -> c.getText().equals("Peak 2")).findFirst().get().fire();
            model.dispose();
            // Visible curves are compared by group key.
            List<String> shown = model.getChartModel().getVisibleGroups().stream().map(g -> g.getGroupKey()).toList();
            assertTrue(shown.contains("Peak 1") && !shown.contains("Peak 2"));
            return null;
        });
    }
}
