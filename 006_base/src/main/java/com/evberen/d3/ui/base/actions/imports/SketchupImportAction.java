/*
 * Imports a SketchUp .skp file as the project's venue. performAction lets the user pick a readable
 * file, remembers its directory, and shows an import dialog that returns a VenueShell. When the
 * dialog returns a shell, the action clears the current venue or creates a project, then starts a
 * background task. The task rebuilds the source group tree under the project's root group, making
 * every tree change on the FX thread. It then adds the imported layers, restores the renderers
 * that were switched off before it started, and sets the ISO1 view. Progress advances once per
 * copied group.
 */
package com.evberen.d3.ui.base.actions.imports;

import com.google.inject.Injector;
import com.evberen.common.core.concurency.BkgTask;
import com.evberen.common.javafx.components.fxviewer.ViewPoint;
import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.core.config.ConfigWriterService;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.venue.VenueShell;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.FaceCreationOrigin;
import com.evberen.d3.model.services.utils.VenueShellFactory;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.dialogs.sketchup.SketchupImportDialog;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.rendering.RendererManagerService;
import com.evberen.d3.ui.base.services.concurency.D3TasksManagerService;
import com.evberen.d3.ui.base.services.concurency.ProgressBarType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javafx.collections.ObservableList;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.FilenameUtils;

public class SketchupImportAction extends AbstractD3Action {

    /**
     * Compared without the dot, and case-sensitively, against the extension of the chosen file
     * name. It also builds the chooser filter *.skp.
     */
    public static final String SKETCHUP_FILE_EXTENSION = "skp";

    @Inject
    private Injector injector;

    @Inject
    private D3UserConfig userConfig;

    @Inject
    private ConfigWriterService configWriter;

    @Inject
    protected UIModel uiModel;

    @Inject
    private RendererManagerService rendererManagerService;

    @Inject
    private ProjectService projectService;

    @Inject
    private VenueService venueService;

    @Inject
    private D3TasksManagerService d3TasksManagerService;

    @Inject
    private VenueShellFactory venueShellFactory;

    @Inject
    @Named("primaryStage")
    private Stage stage;

    public SketchupImportAction() {
        super("sketchupimportaction");
    }

    @Override
    public void configure() {
        super.configure();
        setMAFontIcon(MAFont.Glyph.SKETCHUP_ADD, Color.BLACK);
        setDisabled(false);
        setProjectDependentAction(false);
        setSplInvalidAction(true);
    }

    @Override
    public void performAction() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import Venue");
        String skpFileExt = "*." + SketchupImportAction.SKETCHUP_FILE_EXTENSION;
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Sketchup Project File (" + skpFileExt + ")", skpFileExt)
        );
        File lastOpenedDirectory = userConfig.lastOpenedDirectory();
        // The last directory is used only if it still exists. Otherwise the chooser opens at its
        // default location.
        if (lastOpenedDirectory != null && lastOpenedDirectory.exists()) {
            fileChooser.setInitialDirectory(lastOpenedDirectory);
        }
        File file = fileChooser.showOpenDialog(stage);
        // A cancelled chooser returns null. Unreadable files and files with another extension are
        // dropped without a message.
        if (file != null && file.canRead()) {
            String extension = FilenameUtils.getExtension(file.getName());
            if (extension.equals(SketchupImportAction.SKETCHUP_FILE_EXTENSION)) {
                // The directory is saved before the dialog opens, so it is remembered even if the
                // import dialog is cancelled.
                configWriter.setLastOpenedDirectory(file);
                SketchupImportDialog dialog = injector.getInstance(SketchupImportDialog.class);
                dialog.setSkpFile(file);
                Optional<VenueShell> importedVenueShell = dialog.showAndWait();
                // Only a dialog that returns a venue changes the project. The old venue shell is
                // removed before the task copies the new one in.
                if (importedVenueShell.isPresent()) {
                    if (projectService.isProjectCreated()) {
                        venueService.removeVenueShell();
                    } else {
                        projectService.createNewProject();
                    }
                    newImportTask(importedVenueShell);
                }
            }
        }
    }

    /**
     * Called only with a present Optional. copyVenueShell runs once for the root and once for each
     * nested group, and each run adds groupsProgressStep. A groups count of 4, for example, gives
     * steps of 0.25. A count of zero leaves the step at 0 and avoids dividing by zero.
     */
    private void newImportTask(Optional<VenueShell> importedVenueShell) {
        VenueShell imported = importedVenueShell.get();
        Group sourceRootGroup = imported.getRoot();
        GroupWrapper wrapper = new GroupWrapper(sourceRootGroup);
        int groupsCount = wrapper.getGroupsCount();
        double groupsProgressStep = 0;
        if (groupsCount != 0) {
            groupsProgressStep = 1.0 / groupsCount;
        }
        // The layers and the active renderer names are read on the calling thread before the task
        // is built, and the task's lambdas capture these values.
        ObservableList<Layer> layers = imported.getLayers();
        String[] allRenderers = rendererManagerService.getActiveRenderers();
        BkgTask<Void> task = new BkgTask<Void>("sketchup-import") {
            @Override
            protected Void call() throws Exception {
                Group targetRootGroup = venueService.getRootGroup();
                getContext().publishMessage("Importing venue...");
                copyVenueShell(sourceRootGroup, targetRootGroup);
                getContext().publishMessage("Importing layers...");
                getContext().callAsyncOnFxThread(() -> {
                    for (Layer layer : layers) {
                        venueService.addLayer(layer);
                    }
                });
                // Renderers are restored and the view set to ISO1 only after the whole tree has
                // been copied. This is a synchronous call, so the task waits for the FX thread to
                // finish it.
                getContext().callSyncOnFxThread(() -> {
                    rendererManagerService.setActiveRenderers(allRenderers);
                    uiModel.getMainViewerModel().setViewPoint(ViewPoint.ISO1);
                });
                return null;
            }

            // Works depth first. Each child group is created, attached to its target parent and
            // filled before the later siblings. A group's faces are collected and attached in a
            // single FX call after its subgroups. The same Face instances from the imported shell
            // are added to the target, not new ones.
            private void copyVenueShell(Group sourceGroup, Group targetGroup) throws ExecutionException {
                List<Face> targetGroupFaces = new ArrayList<>();
                for (AbstractVenueEntity child : sourceGroup.getChildren()) {
                    if (child instanceof Face) {
                        targetGroupFaces.add((Face) child);
                    } else if (child instanceof Group) {
                        Group newtargetGroup, newSourceGroup;
                        newSourceGroup = (Group) child;
                        newtargetGroup = venueShellFactory.createGroup();
                        newtargetGroup.setName(newSourceGroup.getName());
                        // The new group is attached synchronously before recursing, so its own
                        // children are added to a group that is already in the tree.
                        getContext().callSyncOnFxThread(() -> {
                            targetGroup.addChild(newtargetGroup);
                        });
                        copyVenueShell(newSourceGroup, newtargetGroup);
                    }
                }
                getContext().callSyncOnFxThread(() -> {
                    for (Face face : targetGroupFaces) {
                        face.setCreationOrigin(FaceCreationOrigin.SKETCH_UP);
                        targetGroup.addChild(face);
                    }
                });
                // The step is read from the task parameters. The addParam call below runs before
                // executeTask, so the value is present when call runs.
                double groupProgressStep = (Double) getParam("groupProgressStep");
                getContext().incrementProgress(groupProgressStep);
            }

        };
        task.addParam("groupProgressStep", groupsProgressStep);
        // All renderers stay switched off from here until call restores them from allRenderers at
        // its end.
        rendererManagerService.setActiveRenderers(new String[0]);
        d3TasksManagerService.executeTask(task, ProgressBarType.MODAL_DIALOG);
    }

}
