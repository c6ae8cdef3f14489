/*
 * Alternates the viewer between front and back views, showing the icon of the view it has just
 * applied.
 */
package com.evberen.d3.ui.base.components.d3viewer.actions;

import com.evberen.common.javafx.components.fxviewer.ViewPoint;
import com.evberen.common.javafx.utils.FxUtils;

import javafx.scene.image.ImageView;

/**
 * View> Front View
 *
 */
public class ViewerFrontViewAction extends ViewerAction {

	private ImageView frontImg;
	private ImageView backImg;
	/**
	 * Starts null, so the first press counts as not-front and goes to FRONT; after that presses
	 * alternate BACK, FRONT, BACK.
	 */
	private ViewPoint curView;

	public ViewerFrontViewAction() {
		this(ViewerFrontViewAction.class.getSimpleName());
	}

	public ViewerFrontViewAction(String actionId) {
		super(actionId);
		frontImg = new ImageView(FxUtils.loadImage(ViewerFrontViewAction.class, "front.png"));
		backImg = new ImageView(FxUtils.loadImage(ViewerFrontViewAction.class, "back.png"));
		reset();
	}

	@Override
	public void performAction() {
		if (curView == ViewPoint.FRONT) {
			curView = ViewPoint.BACK;
			setGraphic(backImg);
		} else {
			curView = ViewPoint.FRONT;
			setGraphic(frontImg);
		}
		changeView(curView);
	}

	private void changeView(ViewPoint view) {
		getViewer().getModel().setViewPointAnimated(view);
	}

	/**
	 * Restores only the icon; curView keeps its value, so the next press continues the alternation
	 * from the last view.
	 */
	@Override
	public void reset() {
		setGraphic(frontImg);
	}

}
