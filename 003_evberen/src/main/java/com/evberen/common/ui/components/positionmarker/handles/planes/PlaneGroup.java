/*
 * Groups three Plane handles for one marker, each made through the component factory with its own
 * offsets and rotation.
 */
package com.evberen.common.ui.components.positionmarker.handles.planes;

import com.evberen.common.ui.components.positionmarker.factories.ComponentFactory;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;

import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.transform.Rotate;

public class PlaneGroup extends Group {

	private PositionMarkerConnector connector;
	private ComponentFactory componentFactory;

	public PlaneGroup(ComponentFactory componentFactory, PositionMarkerConnector connector, double size) {
		this.componentFactory = componentFactory;
		this.connector = connector;

		initObjects(size);
	}

	private void initObjects(double size) {
		// Factors are in units of size. The X plane is turned 90 degrees about the X axis and the
		// Y plane about the Y axis, while the Z plane is unrotated. With size 10, the Z plane's
		// -0.5 factors cancel the half-size shift, centring it at x 0, y 0, z 10.
		Plane planeX = this.componentFactory.getPlane(connector, size, 0.5, -1.1, 1.6, Rotate.X_AXIS, 90d);
		Plane planeY = this.componentFactory.getPlane(connector, size, -1.1, 0.5, 1.6, Rotate.Y_AXIS, 90d);
		Plane planeZ = this.componentFactory.getPlane(connector, size, -0.5, -0.5, 1.0, Rotate.Z_AXIS, 0d);

		setDepthTest(DepthTest.INHERIT);

		// The children are added in the order Z, X, Y, which is not the order they were created.
		getChildren().addAll(planeZ, planeX, planeY);
	}
}
