/*
 * Loudspeaker editing tests, each on a new project. They cover sub arrays and their kernel panels,
 * duplication, replacement by another type and removal. They also check that hidden, muted and
 * unsoloed setups are left out of SPL collection, that mirrored setups follow symmetry planes, and
 * how elemental groups follow replaced or duplicated setups. Most tests run their model work
 * inside a single FX block and assert as they go. The groups tests build their elemental groups by
 * hand from each setup's base speaker. The last test is the only one that enters the viewer scene,
 * and it leaves the scene itself.
 */
package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.common.utils.taskprogress.NullProgressDelegate;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.model.soundsystem.DuplicationService;
import com.evberen.d3.core.services.model.soundsystem.DuplicationType;
import com.evberen.d3.core.soundpressure.datastores.SpeakerData;
import com.evberen.d3.core.services.model.soundsystem.ReplacementService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.group.D3ElementalGroup;
import com.evberen.d3.model.project.group.D3LineArray;
import com.evberen.d3.model.project.group.D3SpeakerElement;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.KernelItem;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.ui.base.actions.soundsystem.symmetry.InsertSymmetryPlaneAction;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.rendering.RendererManagerService;
import com.evberen.d3.ui.base.services.utils.LookupCachesUIService;
import com.evberen.d3.ui.base.soundpressure.SplDataCollector;
import com.evberen.d3.ui.base.services.speakersetup.ArraySetupUIService;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base.AbstractKernelPanel;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base.KernelPanelItemModel;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.kernel.BroadsideKernelPanel;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.kernel.CastellatedKernelPanel;
import com.google.inject.Injector;

import java.util.List;

import javafx.scene.control.Spinner;

import org.junit.jupiter.api.Test;

/**
 * Loudspeaker jobs: sub array, duplicate, change type, remove, hide, mute and
 * solo, symmetry planes and mirroring.
 */
class SoundSystemJobsTest {

    /**
     * A setup's box count, taken as the size of its flat speaker list.
     */
    private static int boxes(SpeakerSetup setup) {
        return new SpeakerSetupWrapper(setup).getSpeakerFlatList().size();
    }

    @Test
    void subArrayIsInsertedAtTheSubArrayHeight() throws Exception {
        Injector in = D3TestContext.newProject();
        // A sub array from DEMOSUB must have the sub array type and sit at the configured default
        // sub array height. It must also hold boxes and have a low-pass frequency above 0.
        SubArraySetup sub = onFx(() -> in.getInstance(SoundSystemService.class).addSubArraySetup("DEMOSUB"));
        assertEquals(SpeakerType.SUB_ARRAY, sub.getType());
        assertEquals(in.getInstance(D3UserConfig.class).defaultHeightSubArray(), sub.getPosition().getZ(), 1e-9);
        assertTrue(boxes(sub) > 0);
        assertTrue(sub.getLpfFreq() > 0, "default low-pass set");
    }

    @Test
    void subArrayKernelRowFollowsALevelAndDelaySetOnTheModel() throws Exception {
        Injector in = D3TestContext.newProject();
        onFx(() -> {
            SubArraySetup sub = in.getInstance(SoundSystemService.class).addSubArraySetup("DEMOSUB");
            SubArraySetupService service = in.getInstance(SubArraySetupService.class);
            // The first kernel item of the sub's pattern model is shared by both panels.
            KernelItem kernelItem = service.getPatternModel(sub).getKernelItems().get(0);
            // as BroadsideKernelWidget and CastellatedKernelWidget fill their rows
            for (AbstractKernelPanel panel : List.of(in.getInstance(BroadsideKernelPanel.class), in.getInstance(CastellatedKernelPanel.class))) {
                // A row labelled "1" is added for the item, and level and delay are then changed
                // on the model only.
                panel.addKernelItem(new KernelPanelItemModel(service, sub, kernelItem, "1"));
                // The same item is changed in each pass of the loop, so by the second panel the
                // level is 6 lower and the delay 4 higher than at the start.
                kernelItem.setLevel(kernelItem.getLevel() - 3);
                kernelItem.setDelay(kernelItem.getDelay() + 2);
                // The row's first two small spinners must show the new level and delay, showing
                // that the row follows the model.
                var spinners = panel.lookupAll(".small-spinner").toArray(Spinner[]::new);
                assertEquals(kernelItem.getLevel(), spinners[0].getValue());
                assertEquals(kernelItem.getDelay(), spinners[1].getValue());
            }
            return null;
        });
    }

    @Test
    void duplicateChangeTypeAndRemove() throws Exception {
        Injector in = D3TestContext.newProject();
        SoundSystemService sound = in.getInstance(SoundSystemService.class);
        onFx(() -> {
            SpeakerSetup array = sound.addSpeakerSetup("WPL");
            // Five boxes at (2, 3, 8) with input gain -4, so the copy has non-default values to
            // carry over.
            in.getInstance(ArraySetupUIService.class).changeBoxesCount(array, "WPL", 5);
            in.getInstance(ArraySetupUIService.class).relocate(array, new Point(2, 3, 8));
            array.setInputGain(-4);

            // what the Duplicate action runs on the selected setup
            SpeakerSetup copy = in.getInstance(DuplicationService.class).deepDuplication(array, DuplicationType.DUPLICATE);
            // The copy is a new object and becomes a second setup, with the same box count and
            // input gain under another name.
            assertNotSame(array, copy);
            assertEquals(2, sound.getAllSpeakerSetups().size());
            assertEquals(boxes(array), boxes(copy));
            assertEquals(-4, copy.getInputGain(), 1e-9);
            assertFalse(array.getName().equals(copy.getName()));
            // Equal x and y would mean the copy sits on top of the original.
            assertFalse(array.getPosition().getY() == copy.getPosition().getY()
                    && array.getPosition().getX() == copy.getPosition().getX(), "the copy is placed beside the original");

            // replace the copy by a point source, as the Change button's task does
            ReplacementService replacement = in.getInstance(ReplacementService.class);
            // The three replacement steps run in this order: duplicate the copy as DEMOPS, carry
            // over its symmetry, then remove the copy.
            SpeakerSetup point = replacement.duplicateSpeaker(copy, "DEMOPS");
            replacement.duplicateSymmetry(copy, point);
            replacement.removeOriginalSpeaker(copy);
            // The point source takes the copy's place in the list, its name, its x and y, and its
            // input gain.
            assertEquals(List.of(array, point), sound.getAllSpeakerSetups());
            assertEquals(SpeakerType.LOUDSPEAKER, point.getType());
            assertEquals(copy.getName(), point.getName());
            assertEquals(copy.getPosition().getX(), point.getPosition().getX(), 1e-9);
            assertEquals(copy.getPosition().getY(), point.getPosition().getY(), 1e-9);
            assertEquals(-4, point.getInputGain(), 1e-9);

            // remove the line array
            sound.removeSpeakerSetup(array);
            assertEquals(List.of(point), sound.getAllSpeakerSetups());
            return null;
        });
    }

    @Test
    void hiddenMutedAndUnsoloedSetupsAreLeftOutOfTheSpl() throws Exception {
        Injector in = D3TestContext.newProject();
        SoundSystemService sound = in.getInstance(SoundSystemService.class);
        UIModel ui = in.getInstance(UIModel.class);
        SplDataCollector collector = in.getInstance(SplDataCollector.class);
        onFx(() -> {
            SpeakerSetup a = sound.addSpeakerSetup("WPL");
            SpeakerSetup b = sound.addSpeakerSetup("DEMOPS");
            SpeakerSetup c = sound.addSpeakerSetup("DEMOPS");
            // All three setups sound at first, in the order they were added.
            assertEquals(List.of(a.getId(), b.getId(), c.getId()), sounding(collector));

            // a is hidden and b is soloed, which mutes c, so only b remains.
            a.setDisabled(true);   // hide
            ui.soloSetup(b, true); // solo mutes the others
            assertTrue(c.isMuted());
            assertEquals(List.of(b.getId()), sounding(collector));

            // Unsoloing b unmutes c. Then a is shown again and c is muted by hand, so a and b
            // sound.
            ui.unSoloSetup(b);
            assertFalse(c.isMuted());
            a.setDisabled(false);
            c.setMuted(true);
            assertEquals(List.of(a.getId(), b.getId()), sounding(collector));
            return null;
        });
    }

    private static List<Long> sounding(SplDataCollector collector) {
        // Returns the ids of the setups the collector gathers SPL data for, in its order, with a
        // progress delegate that reports nowhere.
        return collector.collectSplData(new NullProgressDelegate()).getSpeakersData().stream().map(SpeakerData::getId).toList();
    }

    @Test
    void mirroredSetupFollowsItsMasterUntilUnbound() throws Exception {
        Injector in = D3TestContext.newProject();
        SymmetryService symmetry = in.getInstance(SymmetryService.class);
        ArraySetupUIService arrays = in.getInstance(ArraySetupUIService.class);
        onFx(() -> {
            InsertSymmetryPlaneAction insert = in.getInstance(InsertSymmetryPlaneAction.class);
            insert.performAction();
            insert.performAction();
            insert.performAction();  // at most two planes, at 0 and 90 degrees
            List<SymmetryPlane> planes = symmetry.getAllSymmetryPlanes();
            // The third insert adds nothing, so two planes remain.
            assertEquals(2, planes.size());
            assertEquals(0, planes.get(0).getDirection(), 1e-9);
            assertEquals(90, planes.get(1).getDirection(), 1e-9);

            SpeakerSetup master = in.getInstance(SoundSystemService.class).addSpeakerSetup("WPL");
            arrays.relocate(master, new Point(4, 6, 9));
            arrays.turn(master, 30);
            // Assigning the master to the 0-degree plane creates the mirror, which is found as the
            // master's first synchronised setup.
            symmetry.assignSpeaker(planes.get(0), master);
            SpeakerSetup mirror = symmetry.findSynchronizedSpeakers(master).get(0);
            assertTrue(symmetry.isMirror(mirror));
            // The master at (4, 6) turned 30 gives the mirror at (4, -6) turned -30. The y and the
            // turn are negated, and x stays.
            assertEquals(4, mirror.getPosition().getX(), 1e-9);
            assertEquals(-6, mirror.getPosition().getY(), 1e-9);
            assertEquals(-30, mirror.getTurn(), 1e-9);

            // Moving the master to y 2 moves the mirror to y -2, and the change of box count to 3
            // is copied too.
            arrays.relocate(master, new Point(1, 2, 9));
            arrays.changeBoxesCount(master, "WPL", 3);
            assertEquals(-2, mirror.getPosition().getY(), 1e-9);
            assertEquals(boxes(master), boxes(mirror));

            // Decoupling the master's symmetry unbinds both setups. A later move to y 7 leaves the
            // mirror at -2, and both setups stay in the project.
            symmetry.decoupleSpeakers(symmetry.findSymmetryBySpeaker(master));
            assertNull(symmetry.findSymmetryBySpeaker(mirror));
            arrays.relocate(master, new Point(1, 7, 9));
            assertEquals(-2, mirror.getPosition().getY(), 1e-9);
            assertEquals(2, in.getInstance(SoundSystemService.class).getAllSpeakerSetups().size());
            return null;
        });
    }

    @Test
    void changeTypeLeavesTheOtherSetupsBoxesInAMixedElementalGroup() throws Exception {
        Injector in = D3TestContext.newProject();
        SoundSystemService sound = in.getInstance(SoundSystemService.class);
        onFx(() -> {
            SpeakerSetup a = sound.addSpeakerSetup("WPL");
            SpeakerSetup b = sound.addSpeakerSetup("WPL");
            in.getInstance(ArraySetupUIService.class).changeBoxesCount(a, "WPL", 3);
            in.getInstance(ArraySetupUIService.class).changeBoxesCount(b, "WPL", 3);
            // as the groups layout holds them: both arrays, and one elemental group of all their boxes
            GroupItemsModel groups = sound.getSoundSystem().getGroupItemsModel();
            D3ElementalGroup mixed = new D3ElementalGroup("Mixed", in);
            // Each array's base speaker is created and added, and its three boxes join the one
            // group: three of a, then three of b.
            for (SpeakerSetup setup : List.of(a, b)) {
                D3LineArray array = (D3LineArray) sound.createBaseSpeaker(setup);
                groups.getAllSpeakers().add(array);
                mixed.getSpeakerElements().addAll(array.getSpeakerElements());
            }
            groups.getAllGroups().add(mixed);

            // Replacing b by the WPL setup c must put c's boxes in b's three places and leave a's
            // untouched.
            SpeakerSetup c = in.getInstance(ReplacementService.class).duplicateSpeaker(b, "WPL");
            assertEquals(List.of(a, a, a, c, c, c), mixed.getSpeakerElements().stream()
                    .map(e -> ((D3SpeakerElement) e).getSpeakerSetup()).toList());
            return null;
        });
    }

    @Test
    void aDuplicateOfADuplicateJoinsTheElementalGroupBoxForBox() throws Exception {
        Injector in = D3TestContext.newProject();
        SoundSystemService sound = in.getInstance(SoundSystemService.class);
        onFx(() -> {
            SpeakerSetup array = sound.addSpeakerSetup("WPL");
            in.getInstance(ArraySetupUIService.class).changeBoxesCount(array, "WPL", 3);
            GroupItemsModel groups = sound.getSoundSystem().getGroupItemsModel();
            // The original array's base speaker is added, and a group is made of its three
            // elements.
            D3LineArray line = (D3LineArray) sound.createBaseSpeaker(array);
            groups.getAllSpeakers().add(line);
            D3ElementalGroup group = new D3ElementalGroup("Group", in);
            group.getSpeakerElements().addAll(line.getSpeakerElements());
            groups.getAllGroups().add(group);

            DuplicationService duplication = in.getInstance(DuplicationService.class);
            // Each duplicate's boxes join the group, so the first six elements belong to the
            // original and the first copy. skip(6) leaves the second copy's three.
            SpeakerSetup copy = duplication.deepDuplication(
                    duplication.deepDuplication(array, DuplicationType.DUPLICATE), DuplicationType.DUPLICATE);
            List<D3SpeakerElement> copied = group.getSpeakerElements().stream().skip(6).map(D3SpeakerElement.class::cast).toList();
            // Those three elements must point at the second copy's boxes, in flat-list order.
            assertEquals(new SpeakerSetupWrapper(copy).getSpeakerFlatList(), copied.stream().map(D3SpeakerElement::getAbstractSpeaker).toList());
            // the index is the box's place in its own array, as saved projects read it back
            assertEquals(List.of(0L, 1L, 2L), copied.stream().map(D3SpeakerElement::getIndex).toList());
            return null;
        });
    }

    @Test
    void symmetryPlaneOfAReopenedProjectIsDrawn() throws Exception {
        Injector in = ViewerScene.newProjectInScene();
        // try/finally leaves the scene even when an assertion fails, since this class has no
        // AfterEach.
        try {
            onFx(() -> {
                in.getInstance(InsertSymmetryPlaneAction.class).performAction();
                // the renderers are detached and attached again, as the workspace does when it opens a project
                RendererManagerService renderers = in.getInstance(RendererManagerService.class);
                // The active renderer names are kept, all renderers are deactivated, cleared and
                // registered again, and then the same names are reactivated.
                String[] active = renderers.getActiveRenderers();
                renderers.setActiveRenderers(new String[0]);
                renderers.clearRenderers();
                renderers.registerRenderers();
                renderers.setActiveRenderers(active);
                SymmetryPlane plane = in.getInstance(SymmetryService.class).getAllSymmetryPlanes().get(0);
                // The plane inserted before the reattach must be found in the symmetry planes
                // lookup cache under its id.
                assertNotNull(in.getInstance(LookupCachesUIService.class).findCache(Object3DGroup.SYMMETRY_PLANES)
                        .findCached(plane.getId()));
                return null;
            });
        } finally {
            ViewerScene.leaveScene();
        }
    }
}
