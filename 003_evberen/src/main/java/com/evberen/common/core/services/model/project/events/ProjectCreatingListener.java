package com.evberen.common.core.services.model.project.events;

/**
 * Told when a project is being created; registered with and fired through the EventsService.
 */
@FunctionalInterface
public interface ProjectCreatingListener {

    /**
     * Called with no arguments; the event itself carries no project data.
     */
    void handleProjectCreatingEvent();

}
