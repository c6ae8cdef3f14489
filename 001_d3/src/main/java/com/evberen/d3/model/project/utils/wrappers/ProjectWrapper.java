/*
 * Gives a display name for a project, taken from its saved file.
 */
package com.evberen.d3.model.project.utils.wrappers;

import com.evberen.d3.model.project.Project;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public final class ProjectWrapper {

	private Project project;

	public ProjectWrapper(Project project) {
		super();
		this.project = project;
	}

	public String getProjectName() {
		File projectFile = project.getProjectFile();
		if (projectFile != null) {
			// Keeps only the last path segment, extension included, so /projects/hall.xml becomes
			// hall.xml.
			return FilenameUtils.getName(projectFile.getAbsolutePath());
		}
		return "Unsaved project";
	}

}
