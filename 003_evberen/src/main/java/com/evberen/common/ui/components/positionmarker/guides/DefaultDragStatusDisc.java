/*
 * A drag guide group placed at a given origin whose single child is a disc node supplied by a
 * DragStatusDiscFactory. Visual state changes go through the styling helper set up in
 * DragStatusDisc.
 */
package com.evberen.common.ui.components.positionmarker.guides;

import com.evberen.common.ui.components.positionmarker.factories.guides.DragStatusDiscFactory;
import com.evberen.common.ui.components.positionmarker.handles.VisualState;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;

import javafx.geometry.Point3D;
import javafx.scene.DepthTest;
import javafx.scene.Node;
import javafx.scene.transform.Transform;

public class DefaultDragStatusDisc extends DragStatusDisc {
	private DragStatusDiscFactory discFactory;

	// disc radius:
	protected double radius;

	private Node disc;

	public DefaultDragStatusDisc(DragStatusDiscFactory discFactory, PositionMarkerConnector connector, double radius, Point3D origin,
			Point3D axis, Transform... transforms) {
		super(connector, axis);
		this.discFactory = discFactory;
		this.radius = radius;
		// discFactory must be assigned before this call, because initObjects asks it for the disc.
		initObjects(origin, transforms);
	}

	@Override
	public void setVisualState(VisualState visualState) {
		stylingHelper.setVisualState(this, visualState);
	}

	@Override
	public void select() {
		setVisualState(VisualState.SELECTED);
	}

	@Override
	public Node getGuide() {
		// the disc is the first child of this group.
		return getChildren().get(0);
	}

	private void initObjects(Point3D origin, Transform... transforms) {
		setTranslateX(origin.getX());
		setTranslateY(origin.getY());
		setTranslateZ(origin.getZ());

		// These transforms act in the group's local frame, whose zero point the translation above
		// places at origin, so a rotation about the local zero point turns the disc around origin.
		getTransforms().addAll(transforms);

		disc = discFactory.getDisc();

		// drag guide components should be able to be overwritten from the outside (just in case).
		setDepthTest(DepthTest.INHERIT);
		getChildren().add(disc);
	}
}
