/*
 * Lifecycle of one current project: create empty, check existence, fetch, clean.
 */
package com.evberen.common.model.services;

import com.evberen.common.model.project.CommonProject;

public interface CommonProjectModelService {

    boolean isProjectCreated();

    void createEmptyProject();

    CommonProject getProject();

    void cleanProject();
}
