/*
 * Overlays a D4 slice model on the viewer as seven stacked renderer layers inside one root group
 * in the 2D overlay. setModel releases the previous transform, listener and interaction manager,
 * then builds a new view transform from the array position and turn angle and renders every layer.
 * After that it listens for model changes and redraws only the layers a change affects, queuing an
 * asynchronous receiver-points refresh for user section edits. init must run before setModel,
 * because setModel uses the root group and renderers that init creates; clearModel and dispose
 * release the same resources, and dispose also removes the root group from the overlay.
 */
package com.evberen.d3.ui.base.components.slice.d4.render;

import com.evberen.common.core.listeners.ListenerHandles;
import com.evberen.common.model.base.listeners.ContentChangeListener;
import com.evberen.d3.core.slice.update.SliceUpdateManager;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionSegment;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;
import com.evberen.d3.ui.base.components.d3viewer.extensions.slice.D3ViewerExtension;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.Group;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class D4SliceViewExtension extends D3ViewerExtension {

	private static final Logger LOGGER = LoggerFactory.getLogger(D4SliceViewExtension.class);

	@Inject
	private ListenerHandles listenerHandles;
	@Inject
	private SliceCommandUIService cmdService;
	@Inject
	private SliceUpdateManager updateManager;

	private SliceViewTransform viewTransform;
	private Group rootGroup;
	private SliceRenderer[] renderers;
	private SliceInteractionManager interactionManager;

	@Override
	public void init() {
		rootGroup = new Group();
		addOverlay2DNodes(rootGroup);
		// Array order sets both paint order, with later layers drawn on top, and the indices used
		// below: 0 slice section, 1 user section, 2 aiming lines, 3 array geometry, 4 bounding
		// box, 5 receiver points, 6 markers.
		renderers = new SliceRenderer[] {
				new SliceSectionRenderer(),
				new UserSectionRenderer(),
				new AimingLinesRenderer(),
				new ArrayGeometryRenderer(),
				new BoundingBoxRenderer(),
				new ReceiverPointsRenderer(),
				new MarkersRenderer()
		};
		for (SliceRenderer r : renderers)
			rootGroup.getChildren().add(r.getGroup());
		// Only the user section and marker layers receive mouse events
		renderers[0].getGroup().setMouseTransparent(true);
		renderers[2].getGroup().setMouseTransparent(true);
		renderers[3].getGroup().setMouseTransparent(true);
		renderers[4].getGroup().setMouseTransparent(true);
		renderers[5].getGroup().setMouseTransparent(true);
	}

	public void setModel(D4SliceModel model, double arrayX, double arrayY, double turnAngleDeg) {
		// The old interaction manager and model listener are released before the new model is
		// bound, so notifications from the previous model stop reaching the renderers.
		if (interactionManager != null)
			interactionManager.dispose();
		listenerHandles.detachAll();
		if (viewTransform != null)
			viewTransform.dispose(getViewer());

		// Each model gets a fresh transform; applying its affine to the root group puts every
		// layer into slice coordinates.
		viewTransform = new SliceViewTransform();
		viewTransform.init(getViewer(), arrayX, arrayY, turnAngleDeg);

		getViewer().updateAttached2DPoints();
		rootGroup.getTransforms().setAll(viewTransform.getAffine());

		interactionManager = new SliceInteractionManager(
				rootGroup, model, cmdService, updateManager, viewTransform.scaleFactorProperty());

		// Branches are tried in order and the first match wins. Vertex and segment notifications
		// are matched by source type, then by the vertices and segments properties, then by
		// property name. User section and coverage extent changes redraw layers 1 and 6 and queue
		// a receiver-points refresh; source, reference and trim-height changes redraw only the
		// markers.
		ContentChangeListener modelListener = notification -> {
			String prop = notification.getPropertyName();
			if (notification.instanceOf(UserSectionVertex.class)) {
				renderers[1].render(model, viewTransform.scaleFactorProperty());
				renderers[6].render(model, viewTransform.scaleFactorProperty());
				queueReceiverPointsRefresh(model);
			} else if (notification.instanceOf(UserSectionSegment.class)) {
				renderers[1].render(model, viewTransform.scaleFactorProperty());
				renderers[6].render(model, viewTransform.scaleFactorProperty());
				queueReceiverPointsRefresh(model);
			} else if (notification.isChangedAny("vertices", "segments")) {
				renderers[1].render(model, viewTransform.scaleFactorProperty());
				renderers[6].render(model, viewTransform.scaleFactorProperty());
				queueReceiverPointsRefresh(model);
			} else if ("sliceSection".equals(prop)) {
				renderers[0].render(model, viewTransform.scaleFactorProperty());
			} else if ("userSection".equals(prop)) {
				renderers[1].render(model, viewTransform.scaleFactorProperty());
				renderers[6].render(model, viewTransform.scaleFactorProperty());
				queueReceiverPointsRefresh(model);
			} else if ("aimingLines".equals(prop)) {
				renderers[2].render(model, viewTransform.scaleFactorProperty());
			} else if ("arrayGeometry2D".equals(prop)) {
				renderers[3].render(model, viewTransform.scaleFactorProperty());
			} else if ("boundingBox".equals(prop)) {
				renderers[4].render(model, viewTransform.scaleFactorProperty());
			} else if ("receiverPoints".equals(prop)) {
				renderers[5].render(model, viewTransform.scaleFactorProperty());
			} else if ("startCoverageExtentPosition".equals(prop) || "stopCoverageExtentPosition".equals(prop)) {
				renderers[1].render(model, viewTransform.scaleFactorProperty());
				renderers[6].render(model, viewTransform.scaleFactorProperty());
				queueReceiverPointsRefresh(model);
			} else if ("sourcePosition".equals(prop) || "referencePosition".equals(prop)) {
				renderers[6].render(model, viewTransform.scaleFactorProperty());
			} else if ("trimHeightPosition".equals(prop)) {
				renderers[6].render(model, viewTransform.scaleFactorProperty());
			}
		};
		// detachAll removes this listener on the next setModel, clearModel or dispose.
		listenerHandles.attachListener(model, modelListener);

		((MarkersRenderer) renderers[6]).setMarkerCorrection(viewTransform.getMarkerCorrection());
		renderAll(model);

		// Fetch receiver positions if the model has a user section but no receiverPoints yet
		if (model.getUserSection() != null && model.getUserSection().getVertexCount() > 0
				&& (model.getReceiverPoints() == null || model.getReceiverPoints().isEmpty())) {
			queueReceiverPointsRefresh(model);
		}
	}

	private void queueReceiverPointsRefresh(D4SliceModel model) {
		// No refresh is queued while a recall is in progress.
		if (model.isRecallInProgress())
			return;
		// The refresh runs as work queued on the update manager under the key "get-points", not
		// inside this call.
		updateManager.queueAsyncWork("get-points",
				() -> cmdService.refreshReceiverPoints(model).run());
	}

	private void renderAll(D4SliceModel model) {
		// Every layer receives the current transform's scale property, so each re-subscribes its
		// stroke scaling to that transform.
		ReadOnlyDoubleProperty sf = viewTransform.scaleFactorProperty();
		for (SliceRenderer r : renderers)
			r.render(model, sf);
	}

	/**
	 * Unlike dispose, this leaves the root group in the overlay and keeps the renderers, so a
	 * later setModel can bind a new model.
	 */
	public void clearModel() {
		if (interactionManager != null) {
			interactionManager.dispose();
			interactionManager = null;
		}
		listenerHandles.detachAll();
		if (renderers != null) {
			for (SliceRenderer r : renderers)
				r.clear();
		}
		if (viewTransform != null) {
			viewTransform.dispose(getViewer());
			viewTransform = null;
		}
		// Drops the old affine so the empty root group keeps no transform from the previous model.
		rootGroup.getTransforms().clear();
	}

	@Override
	public void dispose() {
		if (interactionManager != null) {
			interactionManager.dispose();
			interactionManager = null;
		}
		listenerHandles.detachAll();
		if (renderers != null) {
			for (SliceRenderer r : renderers)
				r.dispose();
		}
		if (viewTransform != null) {
			viewTransform.dispose(getViewer());
			viewTransform = null;
		}
		if (rootGroup != null)
			removeOverlay2DNodes(rootGroup);
	}

	/**
	 * Does nothing until setModel has created a transform; otherwise it redraws every layer with
	 * the existing transform.
	 */
	public void refreshAfterPositionChange(D4SliceModel model) {
		if (viewTransform == null || renderers == null)
			return;
		renderAll(model);
	}

	Group getRootGroup() {
		return rootGroup;
	}

	SliceRenderer[] getRenderers() {
		return renderers;
	}

	public SliceInteractionManager getInteractionManager() {
		return interactionManager;
	}

	/**
	 * The cast relies on the layer order fixed in init; this returns null before init.
	 */
	public UserSectionRenderer getUserSectionRenderer() {
		return renderers != null ? (UserSectionRenderer) renderers[1] : null;
	}

	public MarkersRenderer getMarkersRenderer() {
		return renderers != null ? (MarkersRenderer) renderers[6] : null;
	}

}
