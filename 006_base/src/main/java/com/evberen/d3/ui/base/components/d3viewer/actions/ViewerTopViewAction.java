/*
 * Steps the viewer through four top views in a cycle, turning the top icon to match the view
 * applied.
 */
package com.evberen.d3.ui.base.components.d3viewer.actions;

import com.evberen.common.javafx.components.fxviewer.ViewPoint;
import com.evberen.common.javafx.utils.FxUtils;

import java.util.Arrays;

import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

/**
 * View> Top Views (4-way toggle)
 *
 */
public class ViewerTopViewAction extends ViewerAction {

	/**
	 * Order of the cycle; the modulus 4 in performAction matches this array's length.
	 */
	private final ViewPoint topViews[] = { ViewPoint.TOP_0, ViewPoint.TOP_90, ViewPoint.TOP_180, ViewPoint.TOP_270 };
	private final ImageView topImg;
	private ViewPoint curView;

	public ViewerTopViewAction() {
		this(ViewerTopViewAction.class.getSimpleName());
	}

	public ViewerTopViewAction(String actionId) {
		super(actionId);
		topImg = new ImageView(FxUtils.loadImage(ViewerTopViewAction.class, "top.png"));
		reset();
	}

	@Override
	public void performAction() {
		// indexOf gives -1 while curView is still null, so the first press yields (-1+1)%4 = 0,
		// TOP_0 with no turn; from TOP_270 at index 3 the next is (3+1)%4 = 0 again.
		int curViewIndex = Arrays.asList(topViews).indexOf(curView);
		int newViewIndex = (curViewIndex + 1) % 4;
		topImg.setRotate(newViewIndex * 90);
		// The turned ImageView is snapshotted with a transparent fill into a new image, so the
		// button gets a fresh icon already turned, with no filled background around it.
		SnapshotParameters params = new SnapshotParameters();
		params.setFill(Color.TRANSPARENT);
		Image rotatedImage = topImg.snapshot(params, null);
		setGraphic(new ImageView(rotatedImage));
		curView = topViews[newViewIndex];
		changeView(curView);
	}

	private void changeView(ViewPoint view) {
		getViewer().getModel().setViewPointAnimated(view);
	}

	@Override
	public void reset() {
		setGraphic(topImg);
	}

}
