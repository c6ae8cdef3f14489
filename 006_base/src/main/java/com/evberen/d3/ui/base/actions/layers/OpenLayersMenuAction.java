/*
 * Opens the context menu of the injected ContextMenuHandler over the window of the injected
 * primary stage each time the action is performed.
 */
package com.evberen.d3.ui.base.actions.layers;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.d3viewer.handlers.ContextMenuHandler;

import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Named;

public class OpenLayersMenuAction extends AbstractD3Action {

	@Inject
	private ContextMenuHandler contextMenuHandler;
	@Inject
	@Named("primaryStage")
	private Stage stage;
	public OpenLayersMenuAction() {
		super("openlayermenu");
	}

	@Override
	public void performAction() {
		// A scene's window is the stage that shows it, so the menu opens over the main window.
		Window window = stage.getScene().getWindow();
		contextMenuHandler.openMenu(window);
	}
}
