package com.evberen.common.core.services.model.project.events;

/**
 * Told when a project has been loaded; registered with and fired through the EventsService.
 */
@FunctionalInterface
public interface ProjectLoadedListener {

    /**
     * Called with no arguments, so the event carries no project data.
     */
    void handleProjectLoadedEvent();

}
