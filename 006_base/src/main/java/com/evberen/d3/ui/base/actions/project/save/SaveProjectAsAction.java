/*
 * Menu action that hands off to ProjectUIService.saveProjectAs. It uses the same save glyph as the
 * plain save action and adds Shift to the S shortcut, so the two accelerators stay distinct.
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

public class SaveProjectAsAction extends AbstractD3Action {

	@Inject
	private ProjectUIService projectService;

	public SaveProjectAsAction() {
		super("saveprojectas");

		setFontAwesomeIcon(FontAwesome.Glyph.SAVE, Color.web("#333"));

		// Ctrl+Shift+S by default; on macOS the array is replaced so Meta takes Control's place,
		// giving Command+Shift+S.
		KeyCombination.Modifier[] modifiers = {KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN};
		if (ShellUtils.isMacOS()) {
			modifiers = new KeyCombination.Modifier[]{KeyCombination.SHIFT_DOWN, KeyCombination.META_DOWN};
		}

		setAccelerator(new KeyCodeCombination(KeyCode.S, modifiers));
	}

	@Override
	public void performAction() {
		projectService.saveProjectAs();
	}
}
