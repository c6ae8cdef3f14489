package com.evberen.common.core.services.model.project.events;

/**
 * Told when a project is about to be loaded; registered with and fired through the EventsService.
 */
@FunctionalInterface
public interface ProjectLoadingListener {

    /**
     * Called with no arguments; the event itself carries no project data.
     */
    void handleProjectLoadingEvent();

}
