/*
 * Alternates the viewer between the two iso view points, showing the icon of the view it has just
 * applied.
 */
package com.evberen.d3.ui.base.components.d3viewer.actions;

import com.evberen.common.javafx.components.fxviewer.ViewPoint;
import com.evberen.common.javafx.utils.FxUtils;

import javafx.scene.image.ImageView;

/**
 * View> Iso 1/Iso 2
 *
 */
public class ViewerIsoViewAction extends ViewerAction {

	private ImageView iso1Img;
	private ImageView iso2Img;
	/**
	 * Null at first, so the first press selects ISO1; later presses alternate ISO2, ISO1.
	 */
	private ViewPoint curView;

	public ViewerIsoViewAction() {
		this(ViewerIsoViewAction.class.getSimpleName());
	}

	public ViewerIsoViewAction(String actionId) {
		super(actionId);
		iso1Img = new ImageView(FxUtils.loadImage(ViewerIsoViewAction.class, "iso_ne.png"));
		iso2Img = new ImageView(FxUtils.loadImage(ViewerIsoViewAction.class, "iso_se.png"));
		reset();
	}

	@Override
	public void performAction() {
		if (curView == ViewPoint.ISO1) {
			curView = ViewPoint.ISO2;
			setGraphic(iso2Img);
		} else {
			curView = ViewPoint.ISO1;
			setGraphic(iso1Img);
		}
		changeView(curView);
	}

	private void changeView(ViewPoint view) {
		getViewer().getModel().setViewPointAnimated(view);
	}

	/**
	 * Resets only the icon to ISO1's; curView is left as is, so the next press follows on from the
	 * last view.
	 */
	@Override
	public void reset() {
		setGraphic(iso1Img);
	}

}
