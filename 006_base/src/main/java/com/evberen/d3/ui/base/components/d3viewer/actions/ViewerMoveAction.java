/*
 * Switches the viewer's default mouse action to MOVE and marks itself selected so its toggle shows
 * as active; ViewToolbar puts it in one toggle group with the orbit action.
 */
package com.evberen.d3.ui.base.components.d3viewer.actions;

import com.evberen.common.javafx.components.fxviewer.ViewerModel;
import com.evberen.common.javafx.utils.FxUtils;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * View> Move
 *
 */
public class ViewerMoveAction extends ViewerAction {

	/**
	 * Creator.
	 *
	 *
	 */
	public ViewerMoveAction() {
		this(ViewerMoveAction.class.getSimpleName());
	}

	public ViewerMoveAction(String actionId) {
		super(actionId);
		Image img = FxUtils.loadImage(ViewerMoveAction.class, "move.png");
		setGraphic(new ImageView(img));
	}

	@Override
	public void performAction() {
		setSelected(true);
		getViewer().getModel().setDefaultMouseAction(ViewerModel.MouseAction.MOVE);
	}

}
