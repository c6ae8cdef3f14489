/*
 * Shows one row per slice snapshot of the current speaker setup, with a bottom bar to delete the
 * selected snapshots or export them as AmpStack, VU-NET or EASE XGLC files. setSetup moves a
 * change listener from the old setup to the new one, so snapshot-list changes rebuild the rows and
 * active-snapshot changes only repaint their indicators. Each row reports its selection changes
 * and recall progress back to the panel. The panel then enables or disables the buttons and the
 * row area, and marks the slice model as recalling. Exports ask for a target file, run
 * synchronously through the command service and report the result in a dialog.
 */
package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.common.core.listeners.ListenerHandles;
import com.evberen.common.javafx.utils.DialogUtils;
import com.evberen.common.speaker.library.SystemId;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.utils.wrappers.ProjectWrapper;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.ui.base.services.StatusBarUIService;
import com.evberen.d3.ui.base.services.concurency.D3TasksManagerService;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class D4SnapshotsPanel extends VBox {

    private static final Logger LOGGER = LoggerFactory.getLogger(D4SnapshotsPanel.class);
    private static final String SECTION_LABEL_STYLE =
            "-fx-text-fill: #666666; "
                    + "-fx-font-size: 11px; "
                    + "-fx-font-weight: bold;";

    /**
     * Flagged while a recall runs and given transient data once it completes; every use is
     * null-guarded except the restore call.
     */
    private final D4SliceModel model;
    private final SliceCommandUIService cmdService;
    private final StatusBarUIService statusBarService;
    private final D3TasksManagerService tasksManagerService;
    private final ProjectService projectService;
    private final ListenerHandles listenerHandles = new ListenerHandles();

    /**
     * May be null, in which case the panel shows no rows and every button is disabled.
     */
    private SpeakerSetup setup;

    private final VBox snapshotItemVBox = new VBox(5.0);
    /**
     * Kept in the same order as the rows in snapshotItemVBox, so selection and export order follow
     * display order.
     */
    private final List<D4SnapshotItem> items = new ArrayList<>();

    private Button deleteButton;
    private Button exportAmpStackButton;
    private Button exportD3OptimButton;
    private Button exportEaseXGLCButton;

    /**
     * Kept so that setSetup can remove exactly this listener from the setup it replaces.
     */
    private PropertyChangedListener setupListener;

    public D4SnapshotsPanel(
            D4SliceModel model,
            SpeakerSetup setup,
            SliceCommandUIService cmdService,
            StatusBarUIService statusBarService,
            D3TasksManagerService tasksManagerService,
            ProjectService projectService)
    {
        this.model = model;
        this.cmdService = cmdService;
        this.statusBarService = statusBarService;
        this.tasksManagerService = tasksManagerService;
        this.projectService = projectService;

        setSpacing(7.0);
        setPadding(new Insets(4, 7, 4, 7));

        // Must run before setSetup, because setSetup reads and changes the buttons that buildUI
        // creates.
        buildUI();
        setSetup(setup);
    }

    public void setSetup(SpeakerSetup newSetup) {
        // Detaching first stops a replaced setup from still rebuilding or repainting this panel.
        if (this.setup != null && setupListener != null) {
            this.setup.removeEntityChangedListener(setupListener);
        }

        this.setup = newSetup;

        if (newSetup != null) {
            setupListener = args -> {
                // A snapshot-list change takes precedence: the full rebuild also refreshes the
                // active indicators, so the cheaper branch is needed only for a pure active-name
                // change.
                if (args.isChanged("sliceSnapshots")) {
                    refreshItems();
                } else if (args.isChanged("activeSnapshotName")) {
                    updateActiveStateIndicators();
                }
            };
            newSetup.addEntityChangedListener(setupListener);
        }

        // Runs on every setup change, because AmpStack export availability depends on the setup's
        // library.
        updateExportButtonVisibility();
        refreshItems();
    }

    public void dispose() {
        // Passing null detaches the setup listener, and the refresh it triggers disposes and
        // clears the rows.
        setSetup(null);
        listenerHandles.detachAll();
        disposeItems();
    }

    private void buildUI() {
        Label sectionLabel = new Label("SNAPSHOTS");
        sectionLabel.setStyle(SECTION_LABEL_STYLE);

        getChildren().addAll(sectionLabel, new Separator());

        getChildren().add(snapshotItemVBox);

        // Snapshot-specific buttons
        deleteButton = new Button("Delete");
        deleteButton.setDisable(true);
        deleteButton.setStyle("-fx-min-width: 6em;");
        deleteButton.setOnAction(e -> handleDelete());

        exportAmpStackButton = new Button("Export AmpStack");
        exportAmpStackButton.setDisable(true);
        exportAmpStackButton.setVisible(false);
        // Binding managed to visible means a hidden export button takes no space in the bottom
        // bar.
        exportAmpStackButton.managedProperty().bind(exportAmpStackButton.visibleProperty());
        exportAmpStackButton.setStyle("-fx-min-width: 8em; -fx-background-color: #00a2e8; -fx-text-fill: white;");
        exportAmpStackButton.setOnAction(e -> handleExportAmpStack());

        exportD3OptimButton = new Button("Export VU-NET");
        exportD3OptimButton.setDisable(true);
        exportD3OptimButton.setVisible(false);
        exportD3OptimButton.managedProperty().bind(exportD3OptimButton.visibleProperty());
        exportD3OptimButton.setStyle("-fx-min-width: 8em; -fx-background-color: #00a2e8; -fx-text-fill: white;");
        exportD3OptimButton.setOnAction(e -> handleExportD3Optim());

        exportEaseXGLCButton = new Button("Export Ease XGLC");
        exportEaseXGLCButton.setDisable(true);
        exportEaseXGLCButton.setVisible(false);
        exportEaseXGLCButton.managedProperty().bind(exportEaseXGLCButton.visibleProperty());
        exportEaseXGLCButton.setStyle("-fx-min-width: 8em; -fx-background-color: #00a2e8; -fx-text-fill: white;");
        exportEaseXGLCButton.setOnAction(e -> handleExportEaseXGLC());

        // Grows to fill the free width, pushing the export buttons to the right edge and keeping
        // Delete on the left.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox bottomBar = new HBox(6.0);
        bottomBar.setAlignment(Pos.CENTER_LEFT);
        bottomBar.getChildren().addAll(deleteButton, spacer,
                exportAmpStackButton, exportEaseXGLCButton, exportD3OptimButton);
        getChildren().add(bottomBar);
    }

    private void refreshItems() {
        // Old rows are disposed before new ones are built, so stale rows stop reacting to their
        // snapshots.
        disposeItems();
        snapshotItemVBox.getChildren().clear();

        if (setup == null) {
            onSelectionChanged();
            updateActiveStateIndicators();
            return;
        }

        for (SliceSnapshot snapshot : setup.getSliceSnapshots()) {
            D4SnapshotItem item = new D4SnapshotItem(setup, snapshot, cmdService, statusBarService, tasksManagerService);
            // While one row recalls, the whole row area and every button are disabled, so no other
            // recall, delete or export can start.
            item.setOnRecallStarted(() -> {
                setContentDisabled(true);
                if (model != null) {
                    model.setRecallInProgress(true);
                }
            });
            item.setOnRecallCompleted(snap -> {
                setContentDisabled(false);
                // The finally block clears the recall flag even if restoring transient data
                // throws.
                try {
                    cmdService.restoreSnapshotTransientData(model, snap);
                } finally {
                    if (model != null) {
                        model.setRecallInProgress(false);
                    }
                }
                updateActiveStateIndicators();
            });
            item.setOnSelectionChanged(this::onSelectionChanged);
            items.add(item);
            snapshotItemVBox.getChildren().add(item);
        }

        onSelectionChanged();
        updateActiveStateIndicators();
    }

    private void disposeItems() {
        items.forEach(D4SnapshotItem::dispose);
        items.clear();
    }

    private void updateActiveStateIndicators() {
        items.forEach(D4SnapshotItem::updateActiveState);
    }

    private void onSelectionChanged() {
        int selectedCount = getSelectedItems().size();
        boolean anySelected = selectedCount > 0;
        deleteButton.setDisable(!anySelected);
        exportAmpStackButton.setDisable(!anySelected);
        exportD3OptimButton.setDisable(!anySelected);
        // EASE XGLC export takes exactly one snapshot, while the other actions accept any
        // non-empty selection; with two rows selected, Delete, AmpStack and VU-NET are enabled and
        // XGLC is not.
        exportEaseXGLCButton.setDisable(selectedCount != 1);
    }

    private void updateExportButtonVisibility() {
        // AmpStack export is offered only when the setup's library id belongs to the MLA2 family's
        // library ids; with no setup it is hidden.
        boolean mla2 = setup != null && SystemId.SystemFamilyId.MLA2.getLibraryIds().contains(setup.getLibraryId());
        exportAmpStackButton.setVisible(mla2);
        exportD3OptimButton.setVisible(true);
        exportEaseXGLCButton.setVisible(true);
    }

    private void setContentDisabled(boolean disabled) {
        snapshotItemVBox.setDisable(disabled);
        // During a recall the buttons are forced off whatever is selected; on re-enable their
        // state is recomputed from the current selection.
        if (disabled) {
            deleteButton.setDisable(true);
            exportAmpStackButton.setDisable(true);
            exportD3OptimButton.setDisable(true);
            exportEaseXGLCButton.setDisable(true);
        } else {
            onSelectionChanged();
        }
    }

    private List<D4SnapshotItem> getSelectedItems() {
        return items.stream()
                .filter(item -> item.selectedProperty() != null && item.selectedProperty().get())
                .collect(Collectors.toList());
    }

    private void handleDelete() {
        List<D4SnapshotItem> selected = getSelectedItems();
        if (selected.isEmpty()) {
            return;
        }

        boolean confirmed = DialogUtils.showConfirm("Delete Snapshots", "Delete the selected snapshots?");
        if (!confirmed) {
            return;
        }

        // Snapshots are deleted one command at a time in display order, and the rows are then
        // rebuilt from the setup's current list.
        for (D4SnapshotItem item : selected) {
            cmdService.deleteSnapshot(setup, item.getSliceSnapshot());
        }
        refreshItems();
    }

    private void handleExportAmpStack() {
        handleExport(
                "Save AmpStack Export",
                defaultExportBaseName("snapshot_export"),
                "D3S Files (*.d3s)", "*.d3s", ".d3s",
                exportAmpStackButton,
                (snaps, file) -> {
                    cmdService.exportSnapshotsAsAmpStackFile(snaps, file);
                    // The message counts the snapshots actually passed to the exporter, for
                    // example "Exported 3 snapshots to:" followed by the absolute path.
                    return "Exported " + snaps.size() + " snapshots to:\n" + file.getAbsolutePath();
                });
    }

    private void handleExportD3Optim() {
        handleExport(
                "Save D3OptimExport Bundle",
                defaultExportBaseName("d3optim_export"),
                "D3P Files (*.d3p)", "*.d3p", ".d3p",
                exportD3OptimButton,
                (snaps, file) -> {
                    cmdService.exportSnapshotsAsD3OptimBundle(snaps, file);
                    return "Exported D3OptimExport bundle to:\n" + file.getAbsolutePath();
                });
    }

    private void handleExportEaseXGLC() {
        handleExport(
                "Save EASE XGLC",
                defaultExportBaseName("ease_xglc_export"),
                "XGLC Files (*.xglc)", "*.xglc", ".xglc",
                exportEaseXGLCButton,
                (snaps, file) -> {
                    // Unlike the other exporters, this one also receives the current setup.
                    cmdService.exportSnapshotsAsEaseXGLC(setup, snaps, file);
                    return "Exported EASE XGLC to:\n" + file.getAbsolutePath();
                });
    }

    /**
     * Builds the default file name for an export, depending on the current
     * selection:
     * <ul>
     *   <li>1 snapshot selected &rarr; {@code <ArrayName>_<SnapshotName>}</li>
     *   <li>2+ snapshots selected, project saved to a file &rarr; {@code <ProjectName>_<ArrayName>}</li>
     *   <li>otherwise &rarr; {@code fallback}</li>
     * </ul>
     * Characters that are illegal in Windows / POSIX file names are replaced
     * with an underscore.
     */
    private String defaultExportBaseName(String fallback) {
        // For example, setup "Main L" with one selected snapshot "Show:1" gives "Main L_Show_1".
        List<D4SnapshotItem> selected = getSelectedItems();
        String arrayName = setup != null ? sanitizeFileName(setup.getName()) : "";

        if (selected.size() == 1) {
            String snapName = sanitizeFileName(selected.get(0).getSliceSnapshot().getName());
            String base = joinNonEmpty(arrayName, snapName);
            return base.isEmpty() ? fallback : base;
        }

        // With several rows selected, a project name is used only once the project has a file; an
        // unsaved project falls back.
        if (selected.size() > 1 && projectService != null) {
            Project project = projectService.getProject();
            if (project != null && project.getProjectFile() != null) {
                // getBaseName drops any directory and extension, so "Tour.d3" would become "Tour".
                String projectName = FilenameUtils.getBaseName(
                        new ProjectWrapper(project).getProjectName());
                String base = joinNonEmpty(sanitizeFileName(projectName), arrayName);
                return base.isEmpty() ? fallback : base;
            }
        }

        return fallback;
    }

    /**
     * Joins with an underscore only when both parts are non-empty: ("A", "") gives "A" and ("",
     * "") gives "", which callers turn into the fallback.
     */
    private static String joinNonEmpty(String a, String b) {
        if (a.isEmpty()) {
            return b;
        }
        if (b.isEmpty()) {
            return a;
        }
        return a + "_" + b;
    }

    private static String sanitizeFileName(String name) {
        if (name == null) {
            return "";
        }
        // Each of \ / : * ? " < > | becomes an underscore before trimming, so " a/b " becomes
        // "a_b".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    private void handleExport(
            String title,
            String initialFileName,
            String filterDescription, String filterExtension,
            String extension,
            Button sourceButton,
            ExportAction exportAction)
    {
        // Snapshots are captured before the dialog opens, so the export uses the selection that
        // existed when the button was pressed.
        List<SliceSnapshot> snapshots = getSelectedItems().stream()
                .map(D4SnapshotItem::getSliceSnapshot)
                .collect(Collectors.toList());
        if (snapshots.isEmpty()) {
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        fileChooser.setInitialFileName(initialFileName);
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(filterDescription, filterExtension);
        fileChooser.getExtensionFilters().add(filter);
        // The single filter is also preselected, so the dialog opens filtered to the target type.
        fileChooser.setSelectedExtensionFilter(filter);
        setInitialDir(fileChooser);

        // The dialog is owned by the window that holds the clicked button, which therefore must be
        // in a scene.
        Window window = sourceButton.getScene().getWindow();
        File selected = fileChooser.showSaveDialog(window);
        if (selected == null) {
            return;
        }

        // Adds the extension when the chosen name lacks it, since the chooser filter alone does
        // not guarantee it.
        File outputFile = ensureExtension(selected, extension);

        try {
            // Runs synchronously on the calling thread. Only IOException is turned into an error
            // dialog and a warning log; other exceptions propagate from here.
            String message = exportAction.export(snapshots, outputFile);
            DialogUtils.showAlert(Alert.AlertType.INFORMATION, "Export Successful", message);
        } catch (IOException e) {
            DialogUtils.showAlert(Alert.AlertType.ERROR, "Export Failed", "Export failed: " + e.getMessage());
            LOGGER.warn("Snapshot export failed", e);
        }
    }

    @FunctionalInterface
    private interface ExportAction {
        /**
         * Writes the snapshots to the file and returns the text shown in the success dialog.
         */
        String export(List<SliceSnapshot> snapshots, File file) throws IOException;
    }

    private static void setInitialDir(FileChooser fileChooser) {
        File home = new File(System.getProperty("user.home"));
        // If the home directory is missing or is not a directory, the chooser keeps its own
        // default location.
        if (home.exists() && home.isDirectory()) {
            fileChooser.setInitialDirectory(home);
        }
    }

    private static File ensureExtension(File file, String ext) {
        // The check ignores case, so "show.D3S" is kept while "show" becomes "show.d3s" and
        // "show.txt" becomes "show.txt.d3s". A name without a parent still works, because a null
        // parent makes File use the name alone.
        if (!file.getName().toLowerCase().endsWith(ext)) {
            return new File(file.getParentFile(), file.getName() + ext);
        }
        return file;
    }
}
