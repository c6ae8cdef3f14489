/*
 * Clears the stored recent-project list after the user confirms: performAction shows a
 * confirmation dialog whose text comes from the action's tooltip entry in the actions bundle, and
 * only a YES answer writes an empty array through the config writer.
 */
package com.evberen.d3.ui.base.actions.project.load;

import com.evberen.common.config.convertors.FileLastAccessedData;
import com.evberen.d3.core.config.ConfigWriterService;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/**
 * Action to clear the list of recently opened projects.
 */
public class ClearRecentProjectsAction extends AbstractD3Action {
	private static final Color ICON_COLOUR = Color.valueOf("#333333");

	@Inject
	private ConfigWriterService configWriter;

	public ClearRecentProjectsAction() {
		super("clearrecentprojects");
		setFontAwesomeIcon(new Glyph("FontAwesome", FontAwesome.Glyph.CLOSE), ICON_COLOUR);
	}

	@Override
	public void configure() {
		super.configure();
		setProjectDependentAction(false);
	}

	/**
	 * Lets a menu swap the icon while keeping the shared dark grey colour.
	 */
	public void setMenuIcon(Glyph icon) {
		setFontAwesomeIcon(icon, ICON_COLOUR);
	}

	@Override
	public void performAction() {
		final String textKey = getActionId() + ".tooltip";
		// The message key is the action id plus .tooltip, here clearrecentprojects.tooltip; when
		// the bundle lacks it the dialog text stays blank instead of failing.
		String message = "";
		if (actionsBundle.containsKey(textKey)) {
			message = actionsBundle.getString(textKey);
		}
		final Optional<ButtonType> userResponse = dialogFactoryService.showConfirmationDialog(Alert.AlertType.NONE, message);
		ButtonType buttonType = userResponse.get();
		// Any button other than YES leaves the recent list untouched.
		if(buttonType == ButtonType.YES) {
			configWriter.setRecentProjects(new FileLastAccessedData[0]);
		}		
	}
}
