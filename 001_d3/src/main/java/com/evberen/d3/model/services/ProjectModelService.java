package com.evberen.d3.model.services;

import com.evberen.common.model.services.CommonProjectModelService;
import com.evberen.common.utils.IdGenerator;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.venue.VenueShell;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.project.venue.shell.events.SubtreeChangedEventArgs;
import com.evberen.d3.model.services.utils.VenueShellFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to provide project data.
 */
@Singleton
public final class ProjectModelService implements CommonProjectModelService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectModelService.class);

    /**
     * Null until createEmptyProject runs and again after cleanProject; all getters below return
     * null in that state.
     */
    private Project project;

    //
    // Dependency injections.
    //
    
    @Inject
    private IdGenerator idGenerator;
    
    @Inject
    private VenueShellFactory entityFactory;

    
    //
    // Public API.
    //

    public boolean isProjectCreated() {
        return project != null;
    }

    @Override
    public Project getProject() {
        return project;
    }

    /**
     * Convenient method for getting the reference to the sound system of the
     * current project.
     *
     * @return the sound system or {@code null} if no sound system or no project
     * exists
     */
    public SoundSystem getSoundSystem() {
        // Check if there is a project existent.
        if (isProjectCreated()) {
            // Get the sound system.
            return project.getSoundSystem();
        }
        // No sound system because no project exists yet.
        return null;
    }

    /**
     * Convenient method for getting the reference to the venue shell of the
     * current project.
     *
     * @return the venue shell or {@code null} if no venue shell or no project
     * exists
     */
    public VenueShell getVenueShell() {
        if (isProjectCreated()) {
            return project.getVenueShell();
        }
        return null;
    }

    /**
     * Convenient method for getting the reference to the coverage of the
     * current project.
     *
     * @return the coverage or {@code null} if no coverage or no project
     * exists
     */
    public Coverage getCoverage() {
        if (isProjectCreated()) {
            return project.getCoverage();
        }
        return null;
    }

    
    //
    // Methods.
    //

    /**
     * Creates new and empty project.
     */
    public void createEmptyProject() {

        // Creating over an existing project only logs an error; the old instance is dropped
        // without any cleanup, so callers are expected to call cleanProject first.
        if (project != null) {
            LOGGER.error("Creating new project without proper dispose of the old one!!!");
        }

        // A new Project is assumed to come with its own venue shell and coverage, since both are
        // dereferenced below and in the removal hook without null checks.
        project = new Project();

        // Creates the root group for the loudspeaker geometries hierarchy and adds it
        // as single entry point item.
        Group newRootGroup = entityFactory.createGroup();

        // Add the new root group to the shell.
        project.getVenueShell().setRoot(newRootGroup);

        // Initialize project.
        initProject();
    }

    /**
     * Installs the hooks needed by a newly created project.
     */
    private void initProject() {

        // Install hook for removing faces of coverage as soon, when a panel is about to be
        // deleted.
        project.getVenueShell().getRoot().addSubtreeChangedListener(args -> {
            // Only removals matter; additions and other change types leave the coverage untouched.
            if (args.getChangeType() == SubtreeChangedEventArgs.ChangeType.REMOVED) {
                if (args.getElement() instanceof Composite) {

                    // Raw cast, because the event element is untyped; the coverage only needs the
                    // composite reference to find its faces.
                    Composite<?> cmp = (Composite) args.getElement();

                    // Reads the field at event time, so the hook acts on whatever project is
                    // current, and would throw if it fired after cleanProject set it to null.
                    project.getCoverage().removeFace(cmp);
                }
            }
        });
    }

    /**
     * Cleans the model entities and resets the ID generator.
     */
    public void cleanProject() {
        // Clearing the file reference comes before dropping the project so that any holder of the
        // old instance no longer sees it as bound to a file.
        project.setProjectFile(null);
        // Throws NullPointerException when no project exists; callers must only clean a created
        // project.
        project = null;
        // Reset ID generator.
        idGenerator.resetAll();
    }
}
