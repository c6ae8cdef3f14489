/*
 * Runs venue jobs against live views: quad face edits recorded in command history, removal of the
 * orientation preview when its window closes, the layer name editor, and SketchUp import choices.
 * Tests that need the 3D scene start through ViewerScene.newProjectInScene, and leaveScene tears
 * the scene down after every test. Work on views runs inside onFx, while Thread.sleep between
 * calls gives the FX thread time to lay out or settle. The SketchUp tests write the hall file into
 * the per-test temp directory, show the dialog and poll until its Structure tree has a root before
 * inspecting it.
 */
package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.d3.core.services.commands.CommandManagerService;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.venue.VenueShell;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.services.utils.VenueShellFactory;
import com.evberen.d3.ui.base.components.dialogs.sketchup.SketchupImportDialog;
import com.evberen.d3.ui.base.components.dialogs.venue.VenueOrientationDialog;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.base.services.SceneManagerUIService;
import com.evberen.d3.ui.mainwindow.views.widgets.venue.layers.LayersPanel;
import com.google.inject.Injector;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Venue jobs with the views attached: edit a rendered quad face, rename layers, SketchUp import choices. */
class VenueEditJobsTest {

    /**
     * JUnit supplies a fresh directory for each test.
     */
    @TempDir
    Path dir;

    @AfterEach
    void leaveScene() throws Exception {
        // Runs after every test, including failed ones, so no scene is left for the next test.
        ViewerScene.leaveScene();
    }

    @Test
    void renderedQuadFaceEditMovesAllCornersIntoHistory() throws Exception {
        Injector in = ViewerScene.newProjectInScene();
        CommandUIService commands = in.getInstance(CommandUIService.class);
        CommandManagerService history = in.getInstance(CommandManagerService.class);
        onFx(() -> {
            commands.insertQuadFace();
            // The inserted face is taken to be the first child of the venue shell root.
            QuadFace face = (QuadFace) in.getInstance(ProjectService.class).getProject().getVenueShell().getRoot().getChildren().get(0);
            // The entry count is taken before the edits so the check is relative: four calls must
            // add exactly four history entries.
            int entries = history.getCommandQueue().size();
            commands.quadInsertX(face, 2);
            commands.quadInsertY(face, 4);
            commands.quadInsertZ(face, 1);
            commands.quadUniformWidth(face, 6);
            assertEquals(entries + 4, history.getCommandQueue().size());
            // Corners are listed in the face's child order; all share z = 1, x spans 2 to 12 and y
            // spans 1 to 7.
            double[][] corners = {{2, 1, 1}, {2, 7, 1}, {12, 7, 1}, {12, 1, 1}};
            for (int i = 0; i < 4; i++) {
                var v = face.getChildren().get(i);
                assertArrayEquals(corners[i], new double[] {v.getX(), v.getY(), v.getZ()}, 1e-9);
            }
            // the rebuilt face object leaves one position marker, not one per rebuild
            assertEquals(1, in.getInstance(SceneManagerUIService.class).findFxGroup(Object3DGroup.POSITION_MARKERS).getChildren().size());
            return null;
        });
    }

    @Test
    void venueOrientationPreviewLeavesTheSceneWhenTheDialogWindowIsClosed() throws Exception {
        Injector in = ViewerScene.newProjectInScene();
        onFx(() -> {
            VenueOrientationDialog dialog = in.getInstance(VenueOrientationDialog.class);
            // show returns at once rather than waiting, so the close event can be fired in the
            // same block.
            dialog.show();
            Window window = dialog.getDialogPane().getScene().getWindow();
            window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));   // the window's close button
            assertFalse(dialog.isShowing());
            // An empty transform list on the venue shell group means the preview rotation was
            // removed on close.
            assertTrue(in.getInstance(SceneManagerUIService.class).findFxGroup(Object3DGroup.VENUE_SHELL).getTransforms().isEmpty());
            return null;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void layerNameEditorStaysOpenWithTwoLayers() throws Exception {
        Injector in = D3TestContext.newProject();
        VenueShellFactory factory = in.getInstance(VenueShellFactory.class);
        TableView<Layer> table = onFx(() -> {
            in.getInstance(VenueService.class).addLayer(factory.createLayer("Stalls"));
            in.getInstance(VenueService.class).addLayer(factory.createLayer("Balcony"));
            LayersPanel panel = in.getInstance(LayersPanel.class);
            Stage stage = new Stage();
            stage.setScene(new Scene(panel, 400, 300));
            stage.show();
            // Takes the first node with the table-view style class inside the panel.
            return (TableView<Layer>) panel.lookup(".table-view");
        });
        // Gives the shown stage time to lay out before editing starts.
        Thread.sleep(300);
        onFx(() -> {
            // Starts editing row 0 in column 1.
            table.edit(0, table.getColumns().get(1));
            return null;
        });
        // The pause lets any delayed cancel of the edit happen before the check.
        Thread.sleep(500);
        assertNotNull(onFx(table::getEditingCell), "the name editor was closed again");
        onFx(() -> {
            // Hides the stage so the window does not outlive the test.
            table.getScene().getWindow().hide();
            return null;
        });
    }

    /** Shows the import dialog on the hall file and waits for its Structure tree. */
    private SketchupImportDialog showHallDialog(Injector in) throws Exception {
        Path skp = VenueJobsTest.writeHall(in, dir);
        SketchupImportDialog dialog = onFx(() -> {
            SketchupImportDialog d = in.getInstance(SketchupImportDialog.class);
            d.setSkpFile(skp.toFile());
            d.show();
            return d;
        });
        TreeView<?> structure = (TreeView<?>) dialog.getDialogPane().lookup(".tree-view");
        // Polls at most 100 times with 100 ms pauses, roughly ten seconds; on timeout the loop
        // just ends and the caller's assertions fail.
        for (int i = 0; i < 100 && onFx(structure::getRoot) == null; i++) {
            Thread.sleep(100);
        }
        return dialog;
    }

    @Test
    void sketchupDialogListsPreviewFacesAndLayersCanBeUnticked() throws Exception {
        SketchupImportDialog dialog = showHallDialog(D3TestContext.injector());
        TreeView<?> structure = (TreeView<?>) dialog.getDialogPane().lookup(".tree-view");
        onFx(() -> {
            // Two top-level items are expected in the Structure tree.
            assertEquals(2, structure.getRoot().getChildren().size(), "the floor and the wall's group");
            assertTrue(((TableView<?>) dialog.getDialogPane().lookup(".table-view")).isEditable());
            dialog.close();
            return null;
        });
    }

    @Test
    void sketchupGroupUntickedInStructureLeavesItsLayer() throws Exception {
        SketchupImportDialog dialog = showHallDialog(D3TestContext.injector());
        TreeView<?> structure = (TreeView<?>) dialog.getDialogPane().lookup(".tree-view");
        VenueShell shell = onFx(() -> {
            ((CheckBoxTreeItem<?>) structure.getRoot().getChildren().get(0)).setSelected(false);   // the wall's group
            // Calls the result converter directly with OK instead of clicking the button, to get
            // the converted shell.
            VenueShell result = dialog.getResultConverter().call(ButtonType.OK);
            dialog.close();
            return result;
        });
        List<Face> kept = new GroupWrapper(shell.getRoot()).getAllFaces();
        assertEquals(1, kept.size(), "only the floor is imported");
        // The layers' composites must match the kept faces exactly and in order, so the unticked
        // group's faces appear in no layer.
        assertEquals(kept, shell.getLayers().stream().flatMap(l -> l.getComposites().stream()).toList());
    }
}
