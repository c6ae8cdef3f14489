/*
 * Controller of the main window. It swaps the center of the root BorderPane between a no-project
 * workspace and a project workspace as project lifecycle events arrive through EventsService. On
 * creation it installs a ProjectWorkspace, listens to the project's entity changes and sets the
 * VENUE context. On load it restores the context stored in the project. On closing it clears the
 * selection, switches back to the no-project view, detaches the listener, disposes the workspace
 * and resets the context. The window title and the reporting file name are rebuilt from the
 * project file and the dirty flag whenever these change.
 */
package com.evberen.d3.ui.mainwindow;

import com.google.inject.Injector;
import com.evberen.common.core.services.model.project.events.ProjectClosedListener;
import com.evberen.common.core.services.model.project.events.ProjectClosingListener;
import com.evberen.common.core.services.model.project.events.ProjectCreatedListener;
import com.evberen.common.core.services.model.project.events.ProjectLoadedListener;
import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.common.utils.events.EventsService;
import com.evberen.common.utils.reporting.countly.ReportingAppender;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.D3Install4JService;
import com.evberen.d3.ui.base.services.SelectionUIService;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * initialize passes this instance to EventsService.registerEventHandler, which is how the four
 * project event handlers below get registered.
 */
public class MainWindow implements Initializable,
        ProjectCreatedListener,
        ProjectLoadedListener,
        ProjectClosingListener,
        ProjectClosedListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(MainWindow.class);

    @FXML
    private BorderPane rootPane;

    @Inject
    private EventsService eventsService;

    @Inject
    private Injector injector;

    @Inject
    private SelectionUIService selectionUIService;

    @Inject
    private UIModel uiModel;

    @Inject
    private ProjectService projectService;

    @Inject
    private D3UserConfig userConfig;

    /**
     * Stored in initialize so updateWindowTitle can read window.title later.
     */
    private ResourceBundle resources;

    /**
     * Set when a project is created. It is disposed and set back to null while the project is
     * closing.
     */
    private ProjectWorkspace projectWorkspace;

    /**
     * Reacts only to projectFile changes on a Project, so that a new or changed save path
     * refreshes both the title and the reporting file name. Every other property is ignored.
     */
    private PropertyChangedListener propertyChangedListener = args -> {
        if(args.getSource() instanceof Project) {
            switch (args.getPropertyName()) {
                case "projectFile":
                    updateWindowTitle();
                    updateEnvironmentVariables();
                    break;
            }
        }
    };

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;

        // Load CSS
        CssFxUtils.loadCssFile(this.getClass(), rootPane, "MainWindow.css");

        // Add NoProject workspace
        NoProjectWorkspace noProjectWorkspace = injector.getInstance(NoProjectWorkspace.class);
        rootPane.setCenter(noProjectWorkspace);

        // listen to the project dirty property to dynamically update the window title
        uiModel.getIndicators().projectDirtyProperty().addListener(obs -> updateWindowTitle());

        // Register listener
        eventsService.registerEventHandler(this);

        // Add User Config listener
        userConfig.addPropertyChangeListener(evt -> {
            // Every user config change goes through handleUserPropertyChanged. This listener is
            // never removed.
            handleUserPropertyChanged(evt.getPropertyName());
        });
    }

    // ProjectCreatedListener
    @Override
    public void handleProjectCreatedEvent() {

        // Add main Workspace
        projectWorkspace = injector.getInstance(ProjectWorkspace.class);
        // Replacing the center takes the no-project workspace out of the scene, and that
        // workspace's own scene listener then removes its startup widget.
        rootPane.setCenter(projectWorkspace);

        // Listen to current project
        Project project = projectService.getProject();
        // The same listener instance is kept in a field so handleProjectClosingEvent can remove it
        // again.
        project.addEntityChangedListener(propertyChangedListener);

        // For the first time enable a context so the ui won't be
        // empty at least...
        uiModel.setContext(UIContext.VENUE);

        // Update the window title
        updateWindowTitle();
    }

    // ProjectLoadedListener
    @Override
    public void handleProjectLoadedEvent() {
        // Set the context to the remembered one, if any
        Project project = projectService.getProject();

        // A null value means the project stored no context, so the current one is kept.
        // UIContext.valueOf throws if the stored string is not the name of a constant.
        if (project.getCurrentUIContext() != null) {
            UIContext currentUIContext = UIContext.valueOf(project.getCurrentUIContext());
            LOGGER.debug("Setting current UIContext to {}...", currentUIContext);
            uiModel.setContext(currentUIContext);
        }
    }

    // ProjectClosingListener
    @Override
    public void handleProjectClosingEvent() {

        // First un-select any current selection (may contain stuff from current project)
        selectionUIService.selectNone();

        // Replace Main Workspace
        NoProjectWorkspace noProjectWorkspace = injector.getInstance(NoProjectWorkspace.class);
        rootPane.setCenter(noProjectWorkspace);

        // Remove listener to current project
        Project project = projectService.getProject();
        // This has to run while getProject still returns the closing project, so the listener is
        // detached from the same object it was added to.
        project.removeEntityChangedListener(propertyChangedListener);

        // Remove main workspace
        if (projectWorkspace != null) {
            // The reference is nulled after dispose, so a later closing event does not dispose the
            // same workspace twice.
            projectWorkspace.dispose();
            projectWorkspace = null;
        }

        uiModel.clearSoloedSetups();

        // Reset the ui context
        uiModel.setContext(null);
    }

    // ProjectClosedListener
    @Override
    public void handleProjectClosedEvent() {
        // When no project is created, the title falls back to the bare window.title text and the
        // reporting file name is cleared.
        updateWindowTitle();
        updateEnvironmentVariables();
    }


    // -------------------------------------------------------------------------

    /**
     * Updates the window title.
     */
    public void updateWindowTitle() {
        // Requires rootPane to be in a Scene whose window is a Stage; otherwise this line fails.
        Stage stage = (Stage)rootPane.getScene().getWindow();

        String title = resources.getString("window.title");

        if(projectService.isProjectCreated()) {

            Project project = projectService.getProject();
            File projectFile = project.getProjectFile();

            // Add new property according to the dirty flag state
            String dirty = uiModel.getIndicators().isProjectDirty() ? " *" : " ";
            if(projectFile != null) {
                title += dirty + "[" + projectFile.getAbsolutePath() + "]";
            }
            else {
                title += dirty + "[Unsaved project]";
            }
        }
        stage.setTitle(title);
    }

    /**
     * Updates the reporting environment variables to keep track of errors.
     */
    private void updateEnvironmentVariables() {

        if(projectService.isProjectCreated()) {
            Project project = projectService.getProject();
            File projectFile = project.getProjectFile();

            // Only the file name, not the full path, is handed to the reporting appender, and it
            // is null for a project that was never saved.
            ReportingAppender.setProjectFileName(projectFile != null ? projectFile.getName() : null);
        }
        else {
            ReportingAppender.setProjectFileName(null);
        }
    }

    /**
     * Handles property changes in the user config.
     * @param propertyName name of the changed property
     */
    private void handleUserPropertyChanged(String propertyName) {
        // Only allow.minor.updates is handled: changing it starts a fresh update check. Every
        // other key is ignored.
        switch (propertyName) {
            case "allow.minor.updates":
                D3Install4JService installService = injector.getInstance(D3Install4JService.class);
                installService.checkForUpdate();
                break;
        }
    }
}
