/*
 * Animates the attached viewer back to the CENTER view point; the no-arg constructor uses the
 * simple class name as id, the same id ViewToolbar passes when it builds local copies
 * reflectively.
 */
package com.evberen.d3.ui.base.components.d3viewer.actions;

import com.evberen.common.javafx.components.fxviewer.ViewPoint;
import com.evberen.common.javafx.utils.FxUtils;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * View> Fit View
 *
 */
public class ViewerFitViewAction extends ViewerAction {

	/**
	 * Creator.
	 *
	 *
	 */
	public ViewerFitViewAction() {
		this(ViewerFitViewAction.class.getSimpleName());
	}

	public ViewerFitViewAction(String actionId) {
		super(actionId);
		Image img = FxUtils.loadImage(ViewerFitViewAction.class, "zoom-to-fit.png");
		setGraphic(new ImageView(img));
	}

	@Override
	public void performAction() {
		getViewer().getModel().setViewPointAnimated(ViewPoint.CENTER);
	}

}
