/*
 * Toggles the viewer between perspective and parallel projection and keeps its icon in step with
 * the model's current projection. The icon is refreshed after its own toggle and also from a
 * listener on the projection property, so changes made elsewhere show too.
 */
package com.evberen.d3.ui.base.components.d3viewer.actions;

import com.evberen.common.javafx.components.fxviewer.FXViewer;
import com.evberen.common.javafx.components.fxviewer.ViewerModel;
import com.evberen.common.javafx.utils.FxUtils;

import javafx.beans.InvalidationListener;
import javafx.scene.image.ImageView;

/**
 * View> Projection (Parallel/Perspective)
 *
 */
public class ViewerProjectionAction extends ViewerAction {

	private ImageView perspectiveImg;
	private ImageView parallelImg;

	public ViewerProjectionAction() {
		this(ViewerProjectionAction.class.getSimpleName());
	}

	public ViewerProjectionAction(String actionId) {
		super(actionId);
		perspectiveImg = new ImageView(FxUtils.loadImage(ViewerProjectionAction.class, "perspective.png"));
		parallelImg = new ImageView(FxUtils.loadImage(ViewerProjectionAction.class, "parallel.png"));
		reset();
	}

	@Override
	public void setViewer(FXViewer viewer) {
		super.setViewer(viewer);
		viewer.getModel().projectionProperty().addListener((InvalidationListener) observable -> updateIcon());
	}

	private void updateIcon() {
		ViewerModel model = getViewer().getModel();
		switch (model.getProjection()) {
		case PERSPECTIVE:
			setGraphic(perspectiveImg);
			break;
		case PARALLEL:
			setGraphic(parallelImg);
			break;
		}
	}

	@Override
	public void performAction() {
		ViewerModel model = getViewer().getModel();
		switch (model.getProjection()) {
		case PERSPECTIVE:
			model.setProjection(ViewerModel.Projection.PARALLEL);
			break;
		case PARALLEL:
			model.setProjection(ViewerModel.Projection.PERSPECTIVE);
			break;
		}
		updateIcon();
	}

	@Override
	public void reset() {
		// Shows the parallel icon until updateIcon replaces it at the first toggle or projection
		// change.
		setGraphic(parallelImg);
	}
}
