package com.evberen.d3.ui.base.components.dialogs.d2p;

import com.evberen.common.core.concurency.BkgTask;
import com.evberen.common.speaker.library.SystemId;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.components.dialogs.base.AbstractD3Dialog;
import com.evberen.d3.ui.base.services.concurency.D3TasksManagerService;
import com.evberen.d3.ui.base.services.concurency.ProgressBarType;
import com.evberen.d3.ui.base.services.slice.SliceSnapshotService;
import com.evberen.d3.ui.base.services.utils.DialogFactoryService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog allowing the user to select which snapshots to export into a single .d3p bundle file.
 *
 * Each speaker array gets a header with a checkbox (the original's name first, followed by its
 * mirror(s), joined by '/') which expands to its user snapshots.
 *
 * Top level includes a "Select all" checkbox. If no snapshots with available D3Optim export
 * data are found, the "Select all" checkbox and the save button are disabled.
 *
 * Greyed Out Places:
 * - checkbox for each array header - when there is no snapshot containing D3Optim data.
 * - checkbox for each snapshot - for each snapshot that does not contain D3Optim data.
 */
public class D3PExportDialog extends AbstractD3Dialog<Void> {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(D3PExportDialog.class);

    @Inject
    private DialogFactoryService dialogFactoryService;
    @Inject
    private D3TasksManagerService managerService;

    private final SliceSnapshotService snapshotService;
    private final CheckBoxTreeItem<ExportTreeNode> rootItem = new CheckBoxTreeItem<>();
    private CheckBox selectAllCheckbox;

    @Inject
    public D3PExportDialog(@Named("primaryStage") Stage primaryStage,
                           SoundSystemService soundSystemService,
                           DeviceLibraryService libraryService,
                           SymmetryService symmetryService,
                           SliceSnapshotService snapshotService) throws Exception {
        super(primaryStage,
                "com/martinaudio/d3/ui/base/components/dialogs/d2p/D3PExportDialog",
                "com/evberen/d3/ui/base/components/dialogs/d2p/D3PExportDialog.css");
        this.snapshotService = snapshotService;
        setTitle(getBundle().getString("d2pexportdialog.title.text"));
        setHeaderText(getBundle().getString("d2pexportdialog.header.text"));
        initStyle(StageStyle.DECORATED);
        initModality(Modality.APPLICATION_MODAL);
        setResizable(true);

        populateTree(soundSystemService.getSoundSystem().getSpeakerSetups(), libraryService, symmetryService);

        // Computed once, after the tree is built, so the default selection and the Save button
        // state both follow the array headers' disabled flags.
        final boolean anythingExportable = hasExportableSnapshots();
        if (anythingExportable) {
            // Select everything by default.
            rootItem.setSelected(true);
        }
        final Pane content = createContent();
        getDialogPane().setContent(content);

        final ButtonType saveButtonType = new ButtonType(getBundle().getString("d2pexportdialog.button.save"), ButtonBar.ButtonData.APPLY);
        getDialogPane().getButtonTypes().addAll(saveButtonType);
        final Button saveButton = (Button) getDialogPane().lookupButton(saveButtonType);
        saveButton.setOnAction(event -> saveD3PFile());
        // The binding enables Save while anything is checked or partly checked; getSelectedEntries
        // still filters, and an empty result makes saveD3PFile return silently.
        if (anythingExportable) {
            // Enable 'Save' button if root item is selected or indeterminate.
            saveButton.disableProperty().bind(rootItem.selectedProperty().not().and(rootItem.indeterminateProperty().not()));
        } else {
            saveButton.setDisable(true);
        }

        // Leave space on the left side of the button bar.
        final Region buttonSpacer = new Region();
        ButtonBar.setButtonData(buttonSpacer, ButtonBar.ButtonData.BIG_GAP);
        HBox.setHgrow(buttonSpacer, Priority.ALWAYS);
        // The button bar's ".container" node exists only after CSS is applied, so the lookup below
        // would return null without this call.
        getDialogPane().applyCss();
        HBox container = (HBox) getDialogPane().lookup(".container");
        container.setPadding(new Insets(0, 0, 15, 0));
        container.getChildren().add(buttonSpacer);
    }

    /**
     * Builds the snapshot selection tree: one header per speaker array (with its mirrors folded in)
     * holding its user snapshots. The tree only lists the WP speaker array configurations.
     */
    private void populateTree(List<SpeakerSetup> speakerSetups,
                              DeviceLibraryService libraryService,
                              SymmetryService symmetryService) {
        // Headers are added in setup order, which getSelectedEntries later keeps as the bundle
        // entry order.
        for (SpeakerSetup setup : speakerSetups) {
            // Only the WP speaker array configurations are offered in the tree.
            if (!SystemId.SystemFamilyId.WP.getLibraryIds().contains(setup.getLibraryId())) {
                continue;
            }
            // A mirror array is represented by its original's header, so it is not listed separately.
            if (symmetryService.isMirror(setup)) {
                continue;
            }
            final List<CheckBoxTreeItem<ExportTreeNode>> snapshotItems = new ArrayList<>();
            boolean anyExportable = false;
            boolean anySnapshot = false;
            for (SliceSnapshot snapshot : setup.getSliceSnapshots()) {
                // Only USER snapshots are listed; other snapshot types never reach the tree or the
                // export.
                if (snapshot.getType() != SliceSnapshot.SliceSnapshotType.USER) {
                    continue;
                }
                anySnapshot = true;
                boolean exportable = snapshotService.hasD3OptimExportData(snapshot);
                anyExportable = anyExportable || exportable;
                final String reason = exportable ? null : getBundle().getString("d2pexportdialog.reason.nodata");
                final CheckBoxTreeItem<ExportTreeNode> snapshotItem =
                        new CheckBoxTreeItem<>(ExportTreeNode.snapshot(setup, snapshot, reason));
                // A snapshot without export data is made independent so that checking its header
                // or "Select all" never cascades onto it.
                snapshotItem.setIndependent(!exportable);
                snapshotItems.add(snapshotItem);
            }

            // Disabled header if it has no exportable SliceSnapshots or has no SliceSnapshots at all.
            String arrayReason = null;
            // No snapshots takes precedence over no data, so an array with nothing listed gets the
            // "nosnapshots" reason.
            if (!anySnapshot) {
                arrayReason = getBundle().getString("d2pexportdialog.reason.nosnapshots");
            } else if (!anyExportable) {
                arrayReason = getBundle().getString("d2pexportdialog.reason.nodata");
            }
            String type = libraryService.getDeviceDisplayName(setup.getLibraryId());
            final CheckBoxTreeItem<ExportTreeNode> arrayItem =
                    new CheckBoxTreeItem<>(ExportTreeNode.array(setup, arrayDisplayName(setup, symmetryService),
                            type, arrayReason));
            // A disabled header is independent so it doesn't follow its children's selection.
            arrayItem.setIndependent(arrayReason != null);
            // Make sure the array item is expanded.
            arrayItem.setExpanded(true);

            // Children are attached before the header joins the root, so the header's initial
            // state reflects all its snapshots at once.
            arrayItem.getChildren().addAll(snapshotItems);
            rootItem.getChildren().add(arrayItem);
        }
    }

    /**
     * Header name for an array - the original's name, followed by its mirror array's name/s,
     * joined by '/' (e.g. "Rider/Rider_mirr").
     */
    private static String arrayDisplayName(SpeakerSetup setup, SymmetryService symmetryService) {
        final List<String> names = new ArrayList<>();
        names.add(setup.getName());
        // With no synchronized speakers the name is just the setup's own, e.g. "Rider"; with one
        // mirror it is "Rider/Rider_mirr".
        for (SpeakerSetup mirror : symmetryService.findSynchronizedSpeakers(setup)) {
            names.add(mirror.getName());
        }

        return String.join("/", names);
    }

    private boolean hasExportableSnapshots() {
        // Only headers are checked: a header is enabled exactly when at least one of its snapshots
        // has export data.
        return rootItem.getChildren().stream().anyMatch(item -> !item.getValue().isDisabled());
    }

    private Pane createContent() {
        final VBox layout = new VBox();
        layout.getStyleClass().add("root-layout");
        layout.setFillWidth(true);

        // "Select all" checkbox bound to the (hidden) root item, so that any change to its
        // selection/indeterminate state propagates to all children.
        this.selectAllCheckbox = new CheckBox(getBundle().getString("d2pexportdialog.selectall.text"));
        this.selectAllCheckbox.getStyleClass().add("selectall-checkbox");
        this.selectAllCheckbox.setAllowIndeterminate(false);
        // Bidirectional binding lets the hidden root's state drive the checkbox and lets a click
        // on the checkbox cascade down to every non-independent child.
        this.selectAllCheckbox.selectedProperty().bindBidirectional(rootItem.selectedProperty());
        this.selectAllCheckbox.indeterminateProperty().bindBidirectional(rootItem.indeterminateProperty());
        // Nothing to select if no snapshot has D3Optim data.
        this.selectAllCheckbox.setDisable(!hasExportableSnapshots());
        layout.getChildren().add(this.selectAllCheckbox);
        layout.getChildren().add(new Separator());

        // Placeholder if no snapshots are displayed in tree, otherwise a "TreeView" of all snapshots.
        Parent snapshotsTree = (rootItem.getChildren().isEmpty()) ? createPlaceholder() : createTreeView();
        VBox.setVgrow(snapshotsTree, Priority.ALWAYS);
        layout.getChildren().add(snapshotsTree);

        return layout;
    }

    private Region createPlaceholder() {
        final Label placeholder = new Label(getBundle().getString("d2pexportdialog.placeholder.text"));
        placeholder.getStyleClass().add("placeholder-label");
        placeholder.setWrapText(true);
        placeholder.setTextAlignment(TextAlignment.CENTER);
        final StackPane placeholderPane = new StackPane(placeholder);
        placeholderPane.getStyleClass().add("placeholder-pane");

        return placeholderPane;
    }

    private TreeView<ExportTreeNode> createTreeView() {
        final TreeView<ExportTreeNode> treeView = new TreeView<>(rootItem);
        treeView.getStyleClass().add("exported-channel-treeview");
        treeView.setShowRoot(false);
        treeView.setCellFactory(tree -> new ExportTreeCell());

        return treeView;
    }

    /**
     * Collects the checked, enabled snapshots in the tree into the entry list handed to the bundle
     * service, in tree order (array by array, snapshots in setup order).
     */
    private List<SliceSnapshotService.D3OptimBundleEntry> getSelectedEntries() {
        final List<SliceSnapshotService.D3OptimBundleEntry> entries = new ArrayList<>();
        for (TreeItem<ExportTreeNode> arrayItem : rootItem.getChildren()) {
            for (TreeItem<ExportTreeNode> snapshotItem : arrayItem.getChildren()) {
                ExportTreeNode node = snapshotItem.getValue();
                // A disabled snapshot is skipped even if its item reports selected, since its
                // selection is not shown or controlled in the cell.
                if (!node.isDisabled() && ((CheckBoxTreeItem<?>) snapshotItem).isSelected()) {
                    entries.add(new SliceSnapshotService.D3OptimBundleEntry(
                            node.getSnapshot(), node.getPresetName()));
                }
            }
        }

        return entries;
    }

    private void saveD3PFile() {
        final List<SliceSnapshotService.D3OptimBundleEntry> entries = getSelectedEntries();
        // Returning before the file chooser avoids asking for a path when nothing would be
        // written.
        if (entries.isEmpty()) {
            return;
        }

        final PersistenceFormat format = PersistenceFormat.D3P;
        File targetFile = this.dialogFactoryService.showSaveFileChooseDialog(format);
        if (targetFile == null) {
            return;
        }

        // Add file extension if missing
        if (!FilenameUtils.isExtension(targetFile.getAbsolutePath(), format.getFileExtension())) {
            targetFile = new File(targetFile.getAbsolutePath() + "." + format.getFileExtension());
        }

        // The target file is added to the task's parameters so the callbacks can reference it.
        final BkgTask<Void> task = new BkgTask<>("D3P Export") {
            @Override
            protected void succeeded() {
                super.succeeded();

                File targetFile = (File) getParam("targetFile");
                LOGGER.info("D3P file successfully save into {}", targetFile.getAbsolutePath());

                String messageText = String.format("D3P file saved into %s", targetFile.getAbsolutePath());
                getContext().publishMessage(messageText);
            }

            @Override
            protected void failed() {
                super.failed();

                File targetFile = (File) getParam("targetFile");
                LOGGER.error("D3P file saving to {} failed.", targetFile.getAbsolutePath());

                // Display exception details to user
                dialogFactoryService.showExceptionDialog(getException());
            }

            @Override
            @SuppressWarnings("unchecked")
            protected Void call() throws Exception {
                // The entry list is built on the caller's thread before the task runs, so the
                // export does not read the tree from the background thread.
                List<SliceSnapshotService.D3OptimBundleEntry> entries =
                        (List<SliceSnapshotService.D3OptimBundleEntry>) getParam("entries");
                File targetFile = (File) getParam("targetFile");

                snapshotService.exportD3OptimBundle(entries, targetFile);

                return null;
            }
        };

        task.addParam("entries", entries);
        task.addParam("targetFile", targetFile);

        // Run bundle write in background.
        this.managerService.executeTask(task, ProgressBarType.IN_STATUS_BAR, false);
    }
}
