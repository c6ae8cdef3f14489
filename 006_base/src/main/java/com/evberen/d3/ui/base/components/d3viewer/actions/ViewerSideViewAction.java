/*
 * Alternates the viewer between left and right views, showing the icon of the view it has just
 * applied.
 */
package com.evberen.d3.ui.base.components.d3viewer.actions;

import com.evberen.common.javafx.components.fxviewer.ViewPoint;
import com.evberen.common.javafx.utils.FxUtils;

import javafx.scene.image.ImageView;

/**
 * View> Left View/View right
 *
 */
public class ViewerSideViewAction extends ViewerAction {

	private ImageView leftImg;
	private ImageView rightImg;
	/**
	 * Starts null, so the first press counts as not-left and goes to LEFT; after that presses
	 * alternate RIGHT, LEFT, RIGHT.
	 */
	private ViewPoint curView;

	public ViewerSideViewAction() {
		this(ViewerSideViewAction.class.getSimpleName());
	}

	public ViewerSideViewAction(String actionId) {
		super(actionId);
		leftImg = new ImageView(FxUtils.loadImage(ViewerSideViewAction.class, "left.png"));
		rightImg = new ImageView(FxUtils.loadImage(ViewerSideViewAction.class, "right.png"));
		reset();
	}

	@Override
	public void performAction() {
		if (curView == ViewPoint.LEFT) {
			curView = ViewPoint.RIGHT;
			setGraphic(rightImg);
		} else {
			curView = ViewPoint.LEFT;
			setGraphic(leftImg);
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
		setGraphic(leftImg);
	}

}
