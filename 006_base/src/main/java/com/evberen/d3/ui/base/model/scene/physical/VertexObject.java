/*
 * Draws a model vertex as a sphere: the constructor builds a unit-sphere mesh, applies the normal
 * material when the map holds one, and moves the node to the vertex coordinates. While connected,
 * each entity change of the vertex moves it again.
 */
package com.evberen.d3.ui.base.model.scene.physical;

import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;

import java.util.Map;

import javafx.scene.paint.Material;
import javafx.scene.shape.TriangleMesh;

/**
 * A venue vertex shown as a small sphere at the vertex position; its size is set with
 * {@link #setRadius(double)}. It follows the vertex while connected.
 */
public class VertexObject extends AbstractPhysicalObject<Vertex> {

	private static final int SEGMENTS = 12;
	private static final int RINGS = 8;

	private final PropertyChangedListener vertexListener = args -> updatePosition();

	public VertexObject(Vertex vertex, Map<RenderMode, Material> materialMap) {
		super(vertex, materialMap);
		setMesh(createUnitSphere());
		Material normal = materialMap.get(RenderMode.NORMAL);
		if (normal != null) {
			setMaterial(normal);
		}
		updatePosition();
	}

	/**
	 * Sets the radius of the sphere.
	 */
	public void setRadius(double radius) {
		// The mesh has radius 1, so a uniform scale of r gives radius r; 0.05 gives a sphere 0.1
		// across.
		setScaleX(radius);
		setScaleY(radius);
		setScaleZ(radius);
	}

	@Override
	public void connectModelObject() {
		getModelObject().addEntityChangedListener(vertexListener);
		// Refreshes at once, because changes made while disconnected reached no listener.
		updatePosition();
	}

	@Override
	public void disconnectModelObject() {
		getModelObject().removeEntityChangedListener(vertexListener);
	}

	private void updatePosition() {
		setTranslateX(getModelObject().getX());
		setTranslateY(getModelObject().getY());
		setTranslateZ(getModelObject().getZ());
	}

	/**
	 * A sphere of radius 1 around the origin, in rings of latitude.
	 */
	private static TriangleMesh createUnitSphere() {
		TriangleMesh mesh = new TriangleMesh();
		mesh.getTexCoords().addAll(0, 0);
		// Theta runs from 0 to pi inclusive, so 9 rings of 12 points give 108 points; all points
		// of the first and last ring sit on a pole.
		for (int ring = 0; ring <= RINGS; ring++) {
			double theta = Math.PI * ring / RINGS;
			for (int segment = 0; segment < SEGMENTS; segment++) {
				double phi = 2 * Math.PI * segment / SEGMENTS;
				mesh.getPoints().addAll((float) (Math.sin(theta) * Math.cos(phi)), (float) (Math.sin(theta) * Math.sin(phi)),
						(float) Math.cos(theta));
			}
		}
		for (int ring = 0; ring < RINGS; ring++) {
			for (int segment = 0; segment < SEGMENTS; segment++) {
				int a = ring * SEGMENTS + segment;
				// The modulo closes each ring: segment 11 joins back to segment 0.
				int b = ring * SEGMENTS + (segment + 1) % SEGMENTS;
				int c = a + SEGMENTS;
				int d = b + SEGMENTS;
				// Two triangles per quad give 8 × 12 × 2 = 192 triangles.
				mesh.getFaces().addAll(a, 0, c, 0, b, 0);
				mesh.getFaces().addAll(b, 0, c, 0, d, 0);
			}
		}
		return mesh;
	}
}
