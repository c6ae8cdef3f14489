/*
 * Base project model that holds the file the project is saved to and announces changes to that
 * file as "projectFile" property events.
 */
package com.evberen.common.model.project;

import com.evberen.common.model.base.MObject;

import java.io.File;

public class ProjectBase extends MObject implements CommonProject {

    public static final String PROPERTY_PROJECT_FILE = "projectFile";

    public static final String DEFAULT_PROJECT_NAME = "Unsaved project";

    /**
     * The file that is used to save the project
     */
    private File projectFile;

    public ProjectBase(long id) {
        super(id);
    }

    public ProjectBase() {
        // A project built without an id gets id 0.
        super(0L);
    }

    public File getProjectFile() {
        return projectFile;
    }

    public void setProjectFile(File projectFile) {
        // The old value is captured before assignment so that the notification carries both the
        // old and the new file.
        File oldValue = this.projectFile;
        this.projectFile = projectFile;
        notifySet(PROPERTY_PROJECT_FILE, oldValue, projectFile);
    }

}
