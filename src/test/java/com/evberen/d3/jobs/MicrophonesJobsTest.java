/*
 * Checks the microphone job end to end on a project shown in the viewer scene, using the shared
 * injector. Startup wiring is done first, then an audience face with a speaker setup is added, and
 * a full SPL calculation is run and polled until it finishes. A microphone is added through the
 * microphones widget service, and the test checks the model, the SPL text in the tree row, the
 * legend label and the 3D cache. It then saves the project to XML in memory and loads it into a
 * fresh project. The scene is left in the finally block whatever fails in between.
 */
package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.soundpressure.CacheHint;
import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.core.updater.base.ModelUpdaterService;
import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.model.persistence.base.PersistenceParams;
import com.evberen.d3.model.project.microphones.Microphone;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.components.dialogs.spl.SPLFreqResponseToolDialog;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.MicrophonesWidget;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.MicrophonesWidgetService;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.AbstractItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.tree.MicrophoneItem;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.services.slice.TFMatrixService;
import com.evberen.d3.ui.base.services.utils.LookupCachesUIService;
import com.evberen.d3.ui.base.soundpressure.SoundPressureUIService;
import com.google.inject.Injector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.stream.IntStream;

import javafx.geometry.Point3D;
import javafx.scene.control.Label;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.Test;

/** A microphone placed in the frequency response tool gets a trace and its SPL, is drawn in 3D and is saved with the project. */
class MicrophonesJobsTest {

    @Test
    void microphoneAddedInTheFrequencyResponseToolHasATraceAndIsDrawnAndSaved() throws Exception {
        // as Display3 starts: the TF matrix of a speaker is built by its model updater, the toolbars' actions are loaded
        Injector in = D3TestContext.injector();
        // Both calls run on the FX thread through onFx, before the project is opened; the lambda
        // returns null only because onFx takes a value-returning block.
        onFx(() -> {
            in.getInstance(ModelUpdaterService.class).registerModelUpdater(in.getInstance(TFMatrixService.class));
            in.getInstance(ActionsRegistry.class).loadActions();
            return null;
        });
        // Paired with leaveScene in the finally block, so a failed assertion still leaves the
        // viewer scene.
        ViewerScene.newProjectInScene();
        try {
            SpeakerSetup source = D3TestContext.audienceFaceWith(in, "DEMOPS");
            SoundPressureUIService spl = in.getInstance(SoundPressureUIService.class);
            onFx(() -> {
                // The task is only started here on the FX thread; the test thread waits for it in
                // the loop below.
                spl.runSPLTask(new CacheHint(CacheHint.CacheType.FULL));
                return null;
            });
            // Polls every 100 ms, at most 300 times, so about 30 s; every isSplRunning check goes
            // through the FX thread. When time runs out the loop just ends and the SPL assertions
            // below fail instead.
            for (int i = 0; i < 300 && onFx(spl::isSplRunning); i++) {
                Thread.sleep(100);
            }

            SPLFreqResponseToolDialog dialog = onFx(() -> in.getInstance(SPLFreqResponseToolDialog.class));
            MicrophoneItem row = onFx(() -> {
                // added as the microphones tree's "Add Microphone" does, then placed and switched on in its row
                TreeView<AbstractItemModel> tree = ((MicrophonesWidget) dialog.getDialogPane().lookup("MicrophonesWidget")).getTreeView();
                // The service inserts the microphone under the tree root and returns the new tree
                // item, whose model is edited in place below.
                MicrophoneItem added = in.getInstance(MicrophonesWidgetService.class).addMicrophone(tree, tree.getRoot());
                added.getModel().setX(1);
                added.getModel().setY(2);
                added.getModel().setOn(true);
                return added;
            });
            // Only one microphone was added, so the first value of the project's microphone map is
            // the one from the tree.
            Microphone microphone = in.getInstance(ProjectService.class).getProject().getMicrophones().values().iterator().next();
            assertEquals(2.0, microphone.getY());
            // A venue face must be assigned, since the receiver and SPL lookups below are keyed by
            // it.
            assertNotNull(microphone.getVenueFace());
            // the row shows the SPL of the calculated receiver nearest to the microphone
            SPLService splService = in.getInstance(SPLService.class);
            // Each row holds the x, y and z of one calculated receiver on the microphone's face.
            double[][] receivers = splService.getSPLModel().getReceiverPointsAsDoubleArray(microphone.getVenueFace());
            Point3D at = new Point3D(microphone.getX(), microphone.getY(), microphone.getZ());
            // Index of the receiver closest to the microphone by straight-line distance. For a
            // microphone at (1, 2, 0) and receivers at (0, 0, 0) and (1, 2.5, 0), the distances
            // are 2.24 and 0.5, so index 1 is chosen; orElseThrow fails if the face has no
            // receivers.
            int nearest = IntStream.range(0, receivers.length).boxed()
                    .min(Comparator.comparingDouble(i -> at.distance(receivers[i][0], receivers[i][1], receivers[i][2]))).orElseThrow();
            // The expected text uses the default locale's number format plus " dB", so it matches
            // only if the row formats the SPL the same way; the row label is found by its
            // small-label style class.
            assertEquals(NumberFormat.getNumberInstance().format(splService.getFaceSPL(microphone.getVenueFace())[nearest]) + " dB",
                    onFx(() -> ((Label) row.getGraphic().lookup(".small-label")).getText()));
            // The legend counts as drawn when some label in the dialog carries the microphone's
            // name and has a graphic.
            assertTrue(onFx(() -> dialog.getDialogPane().lookupAll(".label").stream()
                    .anyMatch(node -> node instanceof Label legend && microphone.getName().equals(legend.getText()) && legend.getGraphic() != null)));
            // Being drawn in 3D is checked through the UI lookup cache, under the microphones
            // group and the microphone's id.
            assertNotNull(onFx(() -> in.getInstance(LookupCachesUIService.class).findInCache(Object3DGroup.MICROPHONES, microphone.getId())));

            // The project is written as XML to memory with an empty map and default parameters; no
            // file is touched.
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            in.getInstance(ProjectService.class).saveProject(file, PersistenceFormat.XML, new HashMap<>(), new PersistenceParams(),
                    D3TestContext.taskContext());
            // A separate new project receives the load, so the values compared below come from the
            // saved XML and not from objects shared with the first project.
            ProjectService projects = D3TestContext.newProject().getInstance(ProjectService.class);
            projects.loadProject(new ByteArrayInputStream(file.toByteArray()), PersistenceFormat.XML, new PersistenceParams(),
                    D3TestContext.taskContext());
            // Looked up by the same id, so the id must survive the save and load.
            Microphone reopened = projects.getProject().getMicrophones().get(microphone.getId());
            assertEquals(microphone.getName(), reopened.getName());
            assertEquals(2.0, reopened.getY());
            assertTrue(reopened.isOn());
            assertEquals(microphone.getStrokewidth(), reopened.getStrokewidth());
        } finally {
            ViewerScene.leaveScene();
        }
    }
}
