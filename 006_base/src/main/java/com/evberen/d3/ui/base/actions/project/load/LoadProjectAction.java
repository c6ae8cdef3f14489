/*
 * Lets the user pick and open a project through the project UI service, bound to Ctrl+O, or Cmd+O
 * on macOS, with a folder icon; it is enabled whether or not a project is open and then follows
 * the UI model's controls-disabled indicator once configured.
 */
package com.evberen.d3.ui.base.actions.project.load;

import com.evberen.common.utils.ShellUtils;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.ProjectUIService;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/**
 * Action that is used to open a project chosen by the user.
 */
public class LoadProjectAction extends AbstractD3Action {
	private static final Color ICON_COLOUR = Color.web("#333");

	@Inject
	private ProjectUIService projectService;
	@Inject
	protected UIModel uiModel;
	public LoadProjectAction() {
		super("loadproject");
		setFontAwesomeIcon(FontAwesome.Glyph.FOLDER_OPEN, ICON_COLOUR);
		KeyCombination.Modifier modifiers = KeyCombination.CONTROL_DOWN;
		if (ShellUtils.isMacOS()) {
			modifiers = KeyCombination.META_DOWN;
		}
		setAccelerator(new KeyCodeCombination(KeyCode.O, modifiers));
	}

	/**
	 * Replaces the icon for a particular menu while keeping the same colour as the default folder
	 * icon.
	 */
	public void setMenuIcon(Glyph icon) {
		setFontAwesomeIcon(icon, ICON_COLOUR);
	}

	@Override
	public void configure() {
		super.configure();
		// Enabled explicitly here because the listener below reacts only to later changes of the
		// indicator.
		setDisabled(false);
		setProjectDependentAction(false);
		uiModel.getIndicators().splControlsDisabledProperty().addListener((observable, oldValue, controlsDisabled) -> {
			setDisabled(controlsDisabled);
		});
	}

	@Override
	public void performAction() {
		projectService.loadProject();
	}
}
