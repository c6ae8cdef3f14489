/*
 * Starts a fresh project from Ctrl+N, or Cmd+N on macOS, by closing the current project and then
 * creating a new one; its enabled state follows the UI model's controls-disabled indicator.
 */
package com.evberen.d3.ui.base.actions.project;

import com.evberen.common.utils.ShellUtils;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.ProjectUIService;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

import javax.inject.Inject;

public class NewProjectAction extends AbstractD3Action {
	
	@Inject
	private ProjectUIService projectService;
	@Inject
	private UIModel uiModel;
	public NewProjectAction() {
		super("newproject");
		// On macOS Meta is the Command key, so the shortcut follows each platform's usual
		// modifier.
		KeyCombination.Modifier modifiers = KeyCombination.CONTROL_DOWN;
		if (ShellUtils.isMacOS()) {
			modifiers = KeyCombination.META_DOWN;
		}
		setAccelerator(new KeyCodeCombination(KeyCode.N, modifiers));
	}

	@Override
	public void configure() {
		super.configure();
		// The listener reacts only to changes after it is registered, and each new indicator value
		// becomes the disabled state.
		uiModel.getIndicators().splControlsDisabledProperty().addListener((observable, oldValue, controlsDisabled) -> {
			setDisabled(controlsDisabled);
		});
	}

	@Override
	public void performAction() {
		projectService.closeProject();
		projectService.newProject();
	}
}
