package com.evberen.common.core.services.model.project.events;

/**
 * Told when a project is about to be closed; registered with and fired through the EventsService.
 */
@FunctionalInterface
public interface ProjectClosingListener {

    /**
     * Called with no arguments; the event itself carries no project data.
     */
    void handleProjectClosingEvent();

}
