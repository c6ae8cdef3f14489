/*
 * Widget that can be attached to and detached from a Project.
 */
package com.evberen.d3.ui.base.components.widgets.base;

import com.evberen.d3.model.project.Project;

public interface ProjectWidget extends Widget {

	public void attach(Project project);

	public void detach(Project project);
}
