/*
 * Exits the application on Ctrl+F4, but only after the open project has been closed; the action
 * stays enabled with no project open and is also available in slice mode.
 */
package com.evberen.d3.ui.base.actions.project;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.ProjectUIService;

import javafx.application.Platform;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

import javax.inject.Inject;

/**
 * Action to exit from the application.
 */
public class ExitAction extends AbstractD3Action {
	@Inject
	private ProjectUIService projectService;

	public ExitAction() {
		super("exit");
		setAccelerator(new KeyCodeCombination(KeyCode.F4, KeyCombination.CONTROL_DOWN));
	}

	@Override
	public void configure() {
		super.configure();
		setDisabled(false);
		setProjectDependentAction(false);
	}

	@Override
	public void performAction() {
		// When closeProject returns false the application keeps running; Platform.exit is called
		// only after a successful close.
		if (projectService.closeProject()) {
			Platform.exit();
		}
	}

	@Override
	protected boolean isAvailableInSliceMode() {
		return true;
	}
}
