/*
 * Menu action that saves the current project through the injected ProjectUIService. It shows a
 * save glyph and is bound to S with the platform's shortcut modifier.
 */
package com.evberen.d3.ui.base.actions.project.save;

import com.evberen.common.utils.ShellUtils;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.ProjectUIService;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

public class SaveProjectAction extends AbstractD3Action {

	/**
	 * Field injection happens after construction, so this field is still null inside the
	 * constructor; only performAction uses it.
	 */
	@Inject
	private ProjectUIService projectService;

	public SaveProjectAction() {
		super("saveproject");

		setFontAwesomeIcon(FontAwesome.Glyph.SAVE, Color.web("#333"));

		// Control+S by default, switched to Meta (Command)+S on macOS.
		KeyCombination.Modifier modifier = KeyCombination.CONTROL_DOWN;
		if (ShellUtils.isMacOS()) {
			modifier = KeyCombination.META_DOWN;
		}

		setAccelerator(new KeyCodeCombination(KeyCode.S, modifier));
	}

	@Override
	public void configure() {
		super.configure();
	}

	@Override
	public void performAction() {
		projectService.saveProject();
	}
}
