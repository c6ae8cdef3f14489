/*
 * Switches the viewer's default mouse action to ORBIT and marks itself selected so its toggle
 * shows as active; ViewToolbar groups it with the move action and selects it at start.
 */
package com.evberen.d3.ui.base.components.d3viewer.actions;

import com.evberen.common.javafx.components.fxviewer.ViewerModel;
import com.evberen.common.javafx.utils.FxUtils;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * View> Orbit
 *
 */
public class ViewerOrbitAction extends ViewerAction {

	/**
	 * Creator.
	 *
	 *
	 */
	public ViewerOrbitAction() {
		this(ViewerOrbitAction.class.getSimpleName());
	}

	public ViewerOrbitAction(String actionId) {
		super(actionId);
		Image img = FxUtils.loadImage(ViewerOrbitAction.class, "rotate.png");
		setGraphic(new ImageView(img));
	}

	@Override
	public void performAction() {
		setSelected(true);
		getViewer().getModel().setDefaultMouseAction(ViewerModel.MouseAction.ORBIT);
	}

}
