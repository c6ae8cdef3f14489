/*
 * Exposes the file a project is saved to, readable and replaceable.
 */
package com.evberen.common.model.project;

import java.io.File;

public interface CommonProject {
    File getProjectFile();
    void setProjectFile(File file);
}
