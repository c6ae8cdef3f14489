package com.evberen.d3.core.services.model.project;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.evberen.common.core.concurency.TaskContext;
import com.evberen.common.core.services.model.project.events.ProjectClosedListener;
import com.evberen.common.core.services.model.project.events.ProjectClosingListener;
import com.evberen.common.core.services.model.project.events.ProjectCreatedListener;
import com.evberen.common.core.services.model.project.events.ProjectCreatingListener;
import com.evberen.common.utils.events.EventsService;
import com.evberen.d3.core.concurrency.BackgroundService;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SpeakerSynchroService;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.model.persistence.base.PersistenceParams;
import com.evberen.d3.model.persistence.base.PersistenceService;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.utils.wrappers.ProjectWrapper;
import com.evberen.d3.model.services.ProjectModelService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the project lifecycle and picks the persistence implementation for each file format.
 */
public class ProjectService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectService.class);

    @Inject
    private ProjectModelService projectModelService;

    @Inject
    private EventsService eventsService;

    @Inject
    private SpeakerSynchroService speakerSynchroService;

    /**
     * Obtain a Persistence Service instance by name depending on the format of the project. The format
     * offers a name key to the guice binding.
     */
    @Inject
    private Injector injector;

    @Inject
    private D3AppConfig d3Config;

    // project state..
    public boolean isProjectCreated() {
        return getProject() != null;
    }

    /**
     * Flow:
     * 1. Notify PROJECT_CREATING
     * 2. Create empty project (creates new project instance in the ProjectModelService)
     * 3. Notify PROJECT_CREATED
     */
    public void createNewProject() {
        // Listeners get CREATING before the new project replaces the old one, and CREATED only
        // once it exists.
        eventsService.invokeEvent(ProjectCreatingListener.class);

        // this will create new empty project instance in PM
        projectModelService.createEmptyProject();

        // project services are ready for operation again..
        eventsService.invokeEvent(ProjectCreatedListener.class);
    }

    public Map<String, Object> loadProject(InputStream stream, PersistenceFormat format, PersistenceParams params, TaskContext context) throws
            PersistenceException {

        // An unbound format name makes Guice throw here, before anything is loaded.
        final PersistenceService persistenceService = findPersistenceServiceByFormat(format);

        // wire in the background task context..
        if (persistenceService instanceof BackgroundService) {
            final BackgroundService backgroundService = (BackgroundService) persistenceService;
            backgroundService.setTaskContext(context);
        }

        // Loading fills the existing project instance rather than creating one, so callers should
        // create or clean it first.
        final Project project = getProject();

        // load the stream into the current project instance from PM with the PersistenceService of the format
        return persistenceService.load(project, stream, params);
    }

    public void saveProject(final OutputStream stream, PersistenceFormat format, final Map<String, Object> uiData, final PersistenceParams params, final TaskContext context)
            throws PersistenceException, IOException {

        final Project project = getProject();
        final ProjectWrapper wrapper = new ProjectWrapper(project);
        LOGGER.info("Saving project {}...", wrapper.getProjectName());
        // IO and persistence failures are logged and then passed on to the caller.
        try {
            final PersistenceService persistenceService = findPersistenceServiceByFormat(format);
            // wire in the background task context..
            if (persistenceService instanceof BackgroundService) {
                final BackgroundService backgroundService = (BackgroundService) persistenceService;
                backgroundService.setTaskContext(context);
            }
            final String saveData = persistenceService.save(project, uiData, params);

            // The check skips passing the whole serialized project to the logger unless trace is
            // on.
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Dumping saving content:\n {}", saveData);
            }
            IOUtils.write(saveData, stream, StandardCharsets.UTF_8);
        } catch (IOException | PersistenceException e) {
            final String msg = String.format("Saving of project '%s' failed!!!", wrapper.getProjectName());
            LOGGER.error(msg, e);
            throw e;
        }
    }

    /**
     * call this when project needs closing and GUI needs to cleanup too
     */
    public void closeProject() {
        // Without a project, no closing events fire, so listeners never see a close without an
        // open.
        if (!isProjectCreated()) {
            LOGGER.debug("No project is open; nothing to close.");
            return;
        }

        // 1. fire PROJECT_CLOSING
        eventsService.invokeEvent(ProjectClosingListener.class);

        // 2. clean project
        projectModelService.cleanProject();

        // Reset only after cleaning, so the next load starts with the sound system not ignored.
        d3Config.setProperty("ignore.soundsystem.on.project.load", "false");
        // 3. fire PROJECT_CLOSED
        eventsService.invokeEvent(ProjectClosedListener.class);

    }

    public Project getProject() {
        return projectModelService.getProject();
    }

    private PersistenceService findPersistenceServiceByFormat(final PersistenceFormat persistenceFormat) {
        final String serviceNameKey = persistenceFormat.getServiceNameKey();
        // The format's service name key must match a Guice @Named binding of PersistenceService.
        return injector.getInstance(Key.get(PersistenceService.class,
                                            Names.named(serviceNameKey)));
    }
}
