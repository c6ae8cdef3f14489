package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.d3.core.optcore.JOptCoreService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.project.group.D3ElementalGroup;
import com.evberen.d3.model.project.group.D3OutputGroup;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.model.project.group.D3SingleSpeaker;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;
import com.evberen.d3.ui.mainwindow.views.group.GroupSelectorPane;
import com.evberen.d3.ui.mainwindow.views.group.layout.SimpleSpeakerView;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.groups.ElementalGroupItem;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.groups.OutputGroupItem;
import com.google.inject.Injector;

import eu.hansolo.medusa.Gauge;

import java.util.Arrays;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.Test;

/** Job: manage groups (the loudspeaker boxes show their names) and headroom (the channel limit meter). */
class GroupsHeadroomJobsTest {

    @Test
    void manageGroupsBoxesLeaveTheirNamesVisible() throws Exception {
        Injector in = D3TestContext.newProject();
        onFx(() -> {
            SoundSystemService soundSystem = in.getInstance(SoundSystemService.class);
            // as GroupsLayoutDialog builds it
            GroupSelectorPane pane = new GroupSelectorPane(soundSystem.getSoundSystem().getGroupItemsModel(), in);
            // The scene is never shown. It only lets applyCss and layout resolve the style classes
            // looked up below.
            new Scene(pane, 800, 600);
            pane.getLayoutPane().addNode(new SimpleSpeakerView(new D3SingleSpeaker(soundSystem.addSpeakerSetup("DEMOPS")), pane.getModel()));
            pane.applyCss();
            pane.layout();
            var borders = pane.lookupAll(".speaker-box-border");
            assertFalse(borders.isEmpty());
            for (Node border : borders) {
                var background = ((Region) border).getBackground();
                // the border pane lies over the name label, so it must not paint over it
                assertTrue(background == null || background.getFills().stream().allMatch(f -> Color.TRANSPARENT.equals(f.getFill())));
            }
            return null;
        });
    }

    @Test
    void channelLimitMeterShowsTheValueSetBeforeItWasLaidOut() throws Exception {
        Injector in = D3TestContext.injector();
        onFx(() -> {
            Gauge meter = in.getInstance(ControlsFactoryUIService.class).createGainLimitMeter();
            // The value is set before the meter has a scene or a layout, which is the case under
            // test.
            meter.setValue(5);
            new Scene(new StackPane(meter), 200, 20);
            meter.getParent().applyCss();
            meter.getParent().layout();
            Rectangle bar = (Rectangle) meter.lookupAll("Rectangle").toArray()[1];
            // A positive width means the value set before layout reached the bar.
            assertTrue(bar.getWidth() > 0);
            return null;
        });
    }

    @Test
    void groupsWidgetShowsNewGroupsThatHoldNothingYet() throws Exception {
        Injector in = D3TestContext.newProject();
        onFx(() -> {
            // as GroupsWidget builds the row of a selected group (the widget argument is unused); the row reads the
            // group's meter level at once, for an elemental group without speakers and an output group without
            // elemental groups
            assertDoesNotThrow(() -> new ElementalGroupItem(null, new D3ElementalGroup("ElementalGroup 1", in), in));
            assertDoesNotThrow(() -> new OutputGroupItem(null, new D3OutputGroup("OutputGroup 1", in), in));
            return null;
        });
    }

    @Test
    void headroomOfA0dBuDriveAgainstA0775VoltLimitIsZero() throws Exception {
        Injector in = D3TestContext.newProject();
        var freqVector = in.getInstance(DeviceLibraryService.class).getFreqVector();
        String musicType = in.getInstance(SoundSystemService.class).getSoundSystem().getInputSettings().getSpectrumType();
        // a flat channel at 0 dB input, source level and amplifier gains drives its source at 0 dBu = 0.775 V RMS
        ComplexMatrix flat = new ComplexMatrix(1, freqVector.length());
        // The real part is 1 and the imaginary part 0 at every frequency, so the gain is unity
        // throughout.
        Arrays.fill(flat.getReal()[0], 1f);
        double[] headroom = in.getInstance(JOptCoreService.class).computeHeadroom(musicType, freqVector, flat, 0,
                new double[]{0}, new double[]{0.775}, new double[]{0}, new double[]{0});
        // With a 0.775 V drive against a 0.775 V limit, 20·log10(0.775 / 0.775) = 0 dB.
        assertEquals(0.0, headroom[0], 1e-3);
    }
}
