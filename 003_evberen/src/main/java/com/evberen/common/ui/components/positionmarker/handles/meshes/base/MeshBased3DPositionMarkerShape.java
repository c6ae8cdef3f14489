/*
 * Builds a mesh-based 3D handle shape inside a caller-supplied Group and positions it at the
 * marker's origin. The constructor only stores its arguments and fetches the UI service singleton.
 * Nothing is built until setContainer is called, which then places the container, applies the
 * extra transforms, builds the MeshView from the subclass arrays and adds it. Subclasses provide
 * the geometry and their own translate and scale rules.
 */
package com.evberen.common.ui.components.positionmarker.handles.meshes.base;

import com.evberen.common.ui.components.positionmarker.handles.HandleColours;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerUIService;

import javafx.geometry.Point3D;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.MeshView;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;

public abstract class MeshBased3DPositionMarkerShape {

	protected static final Color DEFAULT_COLOUR = HandleColours.DEFAULT_COLOR;

	private PositionMarkerUIService service;

	private PositionMarkerConnector connector;
	protected Group container;

	protected double size;
	protected Color colour;
	private Transform[] transforms;

	private MeshView meshView;

	protected abstract float[] getVertices();

	protected abstract float[] getTextureCoords();

	protected abstract int[] getIndices();

	protected abstract void translateObjects(Point3D origin);

	protected abstract void scaleObjects(Scale scale);

	public MeshBased3DPositionMarkerShape(PositionMarkerConnector connector, double size, Color colour,
			Transform... transforms) {
		this.connector = connector;
		this.size = size;
		this.colour = colour;
		this.transforms = transforms;

		this.service = PositionMarkerUIService.getInstance();
	}

	/**
	 * This is the step that triggers building. The container is assigned before initObjects
	 * because the subclass hooks write to it. Each call appends the transforms and a new MeshView
	 * again.
	 */
	public void setContainer(Group container) {
		this.container = container;

		initObjects(connector);
	}

	/**
	 * Returns null until setContainer has been called.
	 */
	public MeshView getMeshView() {
		return meshView;
	}

	private void initObjects(PositionMarkerConnector connector) {
		// Reads the origin once at build time, so later moves of the marker do not reposition this
		// shape through this code.
		Point3D origin = connector.getPositionMarker().getOrigin();
		translateObjects(origin);

		// A unit scale, which makes the subclass scale rule depend on its own size alone.
		Scale scale = new Scale(1, 1, 1, 0, 0, 0);
		scaleObjects(scale);

		container.getTransforms().addAll(transforms);

		// The mesh is assembled from the three subclass arrays and then coloured by the service,
		// using the colour given at construction.
		meshView = service.createMeshView(service.getMesh(getVertices(), getTextureCoords(), getIndices()), colour,
				false);

		container.setDepthTest(DepthTest.INHERIT);
		container.setPickOnBounds(true);
		container.getChildren().add(meshView);
	}
}
