/*
 * Opens the preferences dialog from its cog button or with Ctrl+Alt+S, and stays usable whatever
 * the project or view state. configure clears the disabled and project-dependent flags after the
 * base configure runs. isAvailableInSliceMode returns true, so slice view does not disable the
 * action either.
 */
package com.evberen.d3.ui.base.actions.settings;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.dialogs.preferences.PreferencesDialog;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

public class ShowSettingsDialogAction extends AbstractD3Action {

	@Inject
	private Injector injector;
	
	
	public ShowSettingsDialogAction() {
		super("showsettingsdialogaction");
		
		setFontAwesomeIcon(FontAwesome.Glyph.COG, Color.web("#333"));
		setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN, KeyCombination.ALT_DOWN));
	}
	
	@Override
	public void configure() {
		super.configure();
		// don't disable this button at any time
		setDisabled(false);
		setProjectDependentAction(false);
	}
	
	@Override
	public void performAction() {
		// The dialog is obtained from the injector so that its own injected fields are filled.
		// showAndWait blocks until the dialog closes.
		PreferencesDialog dialog = injector.getInstance(PreferencesDialog.class);
		dialog.showAndWait();
	}
	
	@Override
	protected boolean isAvailableInSliceMode() {
		// special case - always leave available
		return true;
	}
}
