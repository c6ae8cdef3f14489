/*
 * Closes the current project through the project UI service; the action starts disabled and is
 * flagged as depending on an open project.
 */
package com.evberen.d3.ui.base.actions.project;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.ProjectUIService;

import javax.inject.Inject;

/**
 * Action that is used to close the currently open project.
 */
public class CloseProjectAction extends AbstractD3Action {

	@Inject
	private ProjectUIService projectService;

	public CloseProjectAction() {
		super("closeproject");
	}

	@Override
	public void configure() {
		// The superclass configuration runs first so that the disabled and project-dependent
		// settings below override anything it sets.
		super.configure();
		setDisabled(true);
		setProjectDependentAction(true);
	}

	@Override
	public void performAction() {
		projectService.closeProject();
	}
}
