package com.evberen.common.ui.components.positionmarker.guides;

import com.evberen.common.ui.components.positionmarker.handles.StylingHelper;
import com.evberen.common.ui.components.positionmarker.handles.VisualState;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerUIService;

import javafx.geometry.Point3D;
import javafx.scene.DepthTest;
import javafx.scene.transform.Transform;

/**
 * Base for straight drag lines along one axis, placed at the position marker origin.
 */
public abstract class ArrowDragLine extends DragGuide {

	protected PositionMarkerConnector connector;
	protected PositionMarkerUIService service;
	private StylingHelper stylingHelper;

	protected double size;
	// axis / direction of the arrow line:
	protected Point3D axis;

	public ArrowDragLine(PositionMarkerConnector connector, double size, Point3D axis, Transform... transform) {
		this.size = size;
		this.axis = axis;
		this.connector = connector;
		service = PositionMarkerUIService.getInstance();
		stylingHelper = new StylingHelper(connector, axis);
		// Runs inside the constructor, so subclasses must not rely on their own fields being set
		// during this call.
		initObjects(transform);
	}

	@Override
	public void setVisualState(VisualState visualState) {
		stylingHelper.setVisualState(this, visualState);
	}

	@Override
	public void select() {
		setVisualState(VisualState.SELECTED);
	}

	/**
	 * Translation to the origin is applied first and the extra transforms are appended after it in
	 * the given order.
	 */
	private void initObjects(Transform... transform) {
		Point3D origin = connector.getPositionMarker().getOrigin();
		setTranslateX(origin.getX());
		setTranslateY(origin.getY());
		setTranslateZ(origin.getZ());

		// An empty transforms array adds nothing and leaves only the translation.
		getTransforms().addAll(transform);
		setMouseTransparent(false);
		// drag guide components should be able to be overwritten from the outside (just in case).
		setDepthTest(DepthTest.INHERIT);
		// we do not add the components to the group here. This has to be done in objects extending ArrowDragLine.
	}

	@Override
	public String toString() {
		return "ArrowDragLine [size=" + size + ", axis=" + axis + "]";
	}
}
