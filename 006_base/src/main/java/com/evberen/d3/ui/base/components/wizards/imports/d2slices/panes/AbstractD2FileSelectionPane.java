/*
 * Lets the user pick a .mat file in a file tree, loads the D2 slices it contains on a background
 * Task, and hands them to a subclass's arrangeAllSlices to display and select. Picking a file
 * first clears the current selection, then shows a progress indicator, empties the previous slice
 * nodes, cancels any unfinished load and starts a new one. The success and failure handlers drop
 * the results of any task that is no longer the latest. The four show methods switch which of the
 * content, progress, empty and error panes is visible. The chosen slice decides page validity and
 * is put into the wizard settings on exit, and the selected file is passed to the config writer.
 */
package com.evberen.d3.ui.base.components.wizards.imports.d2slices.panes;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.InfoPane;
import com.evberen.common.javafx.components.filetreeview.FileViewPane;
import com.evberen.common.javafx.eventhandlers.ToggleStyleClassOnClick;
import com.evberen.common.javafx.utils.FxmlLoaderUtils;
import com.evberen.common.javafx.utils.filefilters.FileExtensionFilter;
import com.evberen.common.javafx.wizard.Wizard;
import com.evberen.d3.core.config.ConfigWriterService;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.exceptions.D2SliceFileUnreadableException;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Slice;
import com.evberen.d3.ui.base.components.wizards.base.panes.AbstractD3Pane;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractD2FileSelectionPane<T extends Node> extends AbstractD3Pane {

    /**
     * Keys under which the selection is put into the wizard settings map on exit; in these files
     * only ArrayChooserPane writes the library id key.
     */
    public static final String SELECTED_SLICE_KEY = "selectedSlice";
    public static final String SELECTED_ARRAY_LIBRARY_ID_KEY = "selectedArrayLibraryId";

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractD2FileSelectionPane.class);

    /**
     * These fields are filled in from AbstractD2FileSelectionPane.fxml when the constructor calls
     * loadFxml, so they cannot be used before that call.
     */
    @FXML private FileViewPane fileViewPane;

    @FXML private ScrollPane contentScrollPane;
    @FXML private VBox progressIndicator;
    @FXML protected Label progressLabel;

    @FXML private StackPane noContentPane;

    @FXML private InfoPane errorPane;

    @FXML private VBox slicesLayout;

    @Inject private D3UserConfig userConfig;
    @Inject private ConfigWriterService configWriter;

    private OptCoreService optCoreService;
    private ObjectProperty<D2Slice> selectedSlice;
    private ObjectProperty<String> selectedArrayLibraryId;
    /**
     * Toggles the "selected-slice" and "highlighted-slice" style classes among the slice nodes
     * that subclasses register with it.
     */
    private ToggleStyleClassOnClick<T> selectedHandler;
    /**
     * The latest load task; it is read and written only in the file listener and in the task
     * handlers, which Task runs on the FX thread.
     */
    private Task<List<D2Slice>> runningTask;

    @SuppressWarnings("unchecked")
    public AbstractD2FileSelectionPane(Injector injector, FXMLLoader fxmlLoader, ResourceBundle bundle, String stylesheet) throws IOException {
        super(bundle, stylesheet);

        this.optCoreService = injector.getInstance(OptCoreService.class);
        this.selectedSlice = new SimpleObjectProperty<>(null);
        this.selectedArrayLibraryId = new SimpleObjectProperty<>(null);
        this.selectedHandler = new ToggleStyleClassOnClick<>("selected-slice", "highlighted-slice");

        FxmlLoaderUtils.loadFxml(fxmlLoader, "AbstractD2FileSelectionPane.fxml", this, getBundle());

        fileViewPane.setFileFilter(new FileExtensionFilter("mat", false));
        var fileSelectionModel = fileViewPane.getSelectionModel();
        fileSelectionModel.selectedItemProperty().addListener((observable, previouslySelectedFile, newlySelectedFile) -> {
            // The selection is cleared before the null and file checks, so selecting a directory
            // or nothing leaves the page invalid through the listener on selectedSlice.
            selectedSlice.set(null); // Cleared even when nothing new is selected
            selectedArrayLibraryId.set(null);
            if (newlySelectedFile != null) {
                var file = newlySelectedFile.getValue();
                if (file.isFile()) {
                    showProgressIndicator(); // It takes some time to actually load the slice(s) from the file, let's show a progress bar

                    // The reset is only needed when slices from an earlier file are still shown.
                    if (!slicesLayout.getChildren().isEmpty()) {
                        slicesLayout.getChildren().clear(); // Reset slicesLayout
                        selectedHandler.clear();
                    }
                    // A load that is still running is cancelled, and the identity checks in the
                    // handlers below discard its result even if it completes anyway.
                    if (runningTask != null && runningTask.isRunning()) {
                        runningTask.cancel();
                    }

                    Task<List<D2Slice>> task = new Task<>() {
                        @Override
                        protected List<D2Slice> call() throws Exception {
                            return optCoreService.loadD2Slices( // Load all the D2 slices in the file
                                    file.getAbsolutePath()
                            );
                        }
                    };
                    // runningTask is assigned before the thread starts, so the handlers can
                    // compare against it.
                    runningTask = task;
                    task.setOnSucceeded((eventSucc) -> {
                        // This discards stale results. For example, the user picks file A and then
                        // file B; when A's task succeeds later, runningTask is already B's task,
                        // so A's slices are not shown.
                        if (runningTask != task) {
                            return;
                        }
                        List<D2Slice> slices = task.getValue();
                        // A null or empty list shows the no-content pane instead of calling
                        // arrangeAllSlices.
                        if (slices != null && slices.size() != 0) {

                            // The slices are arranged before the content pane is made visible, so
                            // it appears already filled.
                            arrangeAllSlices(slices);
                            showSlicesPane();

                        } else {
                            showNoSlicesPane();
                        }
                        runningTask = null;
                    });
                    task.setOnFailed((eventFail) -> {
                        if (runningTask != task) {
                            return;
                        }
                        Throwable failure = task.getException();
                        // Known unreadable reasons map to specific bundle messages through
                        // errorMessageKey; any other exception gets the generic corrupted file
                        // message.
                        if (failure instanceof D2SliceFileUnreadableException unreadable) {
                            LOGGER.warn("Cannot open D2 slice file: {}", unreadable.getMessage());
                            errorPane.setMessage(getBundle().getString(errorMessageKey(unreadable.getReason())));
                        } else {
                            LOGGER.warn("Cannot open D2 slice file", failure);
                            errorPane.setMessage(getBundle().getString("slicechooserpane.corruptedFile"));
                        }
                        showErrorPane();
                    });

                    // Each load runs on its own new thread, while the handlers fire back on the FX
                    // thread.
                    new Thread(runningTask).start();

                }
            }
        });

        // The base rule is that the page is invalid while no slice is selected; subclasses can add
        // stricter checks.
        selectedSlice.addListener((observable, oldValue, newValue) -> pageInvalidProperty().set(newValue == null));
    }

    protected D2Slice getSelectedSlice() {
        return selectedSlice.get();
    }

    protected ObjectProperty<D2Slice> selectedSliceProperty() {
        return selectedSlice;
    }

    protected void setSelectedSlice(D2Slice selectedSlice) {
        this.selectedSlice.set(selectedSlice);
    }

    protected String getSelectedArrayLibraryId() {
        return selectedArrayLibraryId.get();
    }

    protected ObjectProperty<String> selectedArrayLibraryIdProperty() {
        return selectedArrayLibraryId;
    }

    protected void setSelectedArrayLibraryId(String libraryId) {
        this.selectedArrayLibraryId.set(libraryId);
    }

    protected VBox getSlicesLayout() {
        return slicesLayout;
    }

    protected ToggleStyleClassOnClick<T> getSelectedHandler() {
        return selectedHandler;
    }

    @Override
    public void onEnteringPage(Wizard wizard) {
        super.onEnteringPage(wizard);
        // Validity is set here as well because the listener only fires when the value changes.
        pageInvalidProperty().set(selectedSlice.get() == null);

        // The last opened directory is opened only when no file is selected and the directory
        // still exists, so an existing selection is kept.
        if (fileViewPane.getSelectedFile() == null) {
            File lastOpenedDirectory = userConfig.lastOpenedDirectory();
            if (lastOpenedDirectory != null && lastOpenedDirectory.exists()) {
                fileViewPane.openDirectory(lastOpenedDirectory);
            }
        }
    }

    @Override
    public void onExitingPage(Wizard wizard) {
        super.onExitingPage(wizard);

        // Save the selected slice in the settings map to be retrieved later.
        wizard.getSettings().put(SELECTED_SLICE_KEY, selectedSlice.get());

        File selectedFile = fileViewPane.getSelectedFile();
        if (selectedFile != null) {
            // Saves the last opened directory so it becomes the default location for future file searching operations
            configWriter.setLastOpenedDirectory(selectedFile);
        }
    }

    /**
     * Called on the FX thread after a non-empty load, with slicesLayout emptied beforehand;
     * implementations add nodes to getSlicesLayout, register them with getSelectedHandler and set
     * the selection.
     */
    public abstract void arrangeAllSlices(List<D2Slice> slices);

    /**
     * Each of the four show methods makes exactly one of the four panes visible.
     */
    protected void showSlicesPane() {
        contentScrollPane.setVisible(true);
        progressIndicator.setVisible(false);
        noContentPane.setVisible(false);
        errorPane.setVisible(false);
    }

    protected void showNoSlicesPane() {
        contentScrollPane.setVisible(false);
        progressIndicator.setVisible(false);
        noContentPane.setVisible(true);
        errorPane.setVisible(false);
    }

    protected void showProgressIndicator() {
        contentScrollPane.setVisible(false);
        progressIndicator.setVisible(true);
        noContentPane.setVisible(false);
        errorPane.setVisible(false);
    }

    protected void showErrorPane() {
        contentScrollPane.setVisible(false);
        progressIndicator.setVisible(false);
        noContentPane.setVisible(false);
        errorPane.setVisible(true);
    }

    /**
     * The switch expression has no default, so the compiler requires a case for every Reason
     * constant; adding a constant needs a new key here and in the bundle.
     */
    private static String errorMessageKey(D2SliceFileUnreadableException.Reason reason) {
        return switch (reason) {
            case MISSING      -> "slicechooserpane.fileMissing";
            case EMPTY        -> "slicechooserpane.fileEmpty";
            case UNREADABLE   -> "slicechooserpane.fileUnreadable";
            case NOT_MAT_FILE  -> "slicechooserpane.fileNotMat";
            case NOT_D2_SLICE_FILE  -> "slicechooserpane.fileNotD2";
        };
    }

}
