/*
 * Supplies the mesh data and placement rules for one arrow-shaped marker handle, on top of the
 * shared mesh shape base. The base class reads the three arrays through the getters when a
 * container is attached, and it calls translateObjects and then scaleObjects on that container.
 * Those two overrides set the container's translate and scale properties from the marker origin
 * and the size passed to the constructor.
 */
package com.evberen.common.ui.components.positionmarker.handles.meshes;

import com.evberen.common.ui.components.positionmarker.handles.meshes.base.MeshBased3DPositionMarkerShape;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;

import javafx.geometry.Point3D;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;

/**
 * The three arrays are fixed per instance, so arrows differ only in the size, colour and extra
 * transforms passed on to the base class.
 */
public class MeshBasedArrow extends MeshBased3DPositionMarkerShape {

	/**
	 * A flat coordinate list handed unchanged to the service's mesh builder through getVertices.
	 * The placement code assumes the geometry as given here, so reshaping it means revisiting the
	 * offset and halving in the two overrides below.
	 */
	private float[] vertices = new float[] { 0.29346457f, -0.26761386f, 1.398896f, -0.27649605f, -0.26761386f, 0.0f,
			0.29346457f, -0.26761386f, 0.0f, -0.27649605f, -0.26761386f, 1.398896f, 0.29346457f, 0.011452743f,
			2.4721813f, -0.27649605f, -0.84967715f, 1.398896f, 0.29346457f, -0.84967715f, 1.398896f, -0.27649605f,
			0.011452743f, 2.4721813f, -0.27649605f, 0.011452743f, 2.4721813f, 0.29346457f, 0.8725826f, 1.398896f,
			-0.27649605f, 0.8725826f, 1.398896f, 0.29346457f, 0.011452743f, 2.4721813f, -0.27649605f, 0.29051936f,
			1.398896f, 0.29346457f, 0.29051936f, 0.0f, -0.27649605f, 0.29051936f, 0.0f, 0.29346457f, 0.29051936f,
			1.398896f, 0.29346457f, 0.29051936f, 0.0f, 0.29346457f, -0.26761386f, 1.398896f, 0.29346457f, -0.26761386f,
			0.0f, 0.29346457f, 0.011452743f, 2.4721813f, 0.29346457f, 0.29051936f, 1.398896f, 0.29346457f, 0.8725826f,
			1.398896f, 0.29346457f, -0.84967715f, 1.398896f, 0.29346457f, 0.29051936f, 0.0f, -0.27649605f, -0.26761386f,
			0.0f, -0.27649605f, 0.29051936f, 0.0f, 0.29346457f, -0.26761386f, 0.0f, -0.27649605f, 0.011452743f,
			2.4721813f, -0.27649605f, -0.26761386f, 1.398896f, -0.27649605f, -0.84967715f, 1.398896f, -0.27649605f,
			-0.26761386f, 0.0f, -0.27649605f, 0.29051936f, 0.0f, -0.27649605f, 0.29051936f, 1.398896f, -0.27649605f,
			0.8725826f, 1.398896f, 0.29346457f, 0.8725826f, 1.398896f, -0.27649605f, 0.29051936f, 1.398896f,
			-0.27649605f, 0.8725826f, 1.398896f, 0.29346457f, 0.29051936f, 1.398896f, 0.29346457f, -0.26761386f,
			1.398896f, -0.27649605f, -0.84967715f, 1.398896f, -0.27649605f, -0.26761386f, 1.398896f, 0.29346457f,
			-0.84967715f, 1.398896f };

	/**
	 * Paired with vertices and indices in a single getMesh call, so its entries must stay in step
	 * with the texture positions the index list refers to.
	 */
	private float[] textureCoords = new float[] { 0.29346457f, 1.398896f, -0.27649605f, 0.0f, 0.29346457f, 0.0f,
			-0.27649605f, 1.398896f, 0.29346457f, 1.9354222f, -0.27649605f, 0.55938214f, 0.29346457f, 0.55938214f,
			-0.27649605f, 1.9354222f, 0.27649605f, 1.9210879f, -0.29346457f, 0.5450478f, 0.27649605f, 0.5450478f,
			-0.29346457f, 1.9210879f, 0.27649605f, 1.398896f, -0.29346457f, 3.689095E-16f, 0.27649605f, 3.689095E-16f,
			-0.29346457f, 1.398896f, 0.29051936f, 0.0f, -0.26761386f, 1.398896f, -0.26761386f, 0.0f, 0.011452743f,
			2.4721813f, 0.29051936f, 1.398896f, 0.8725826f, 1.398896f, -0.84967715f, 1.398896f, -0.29346457f,
			0.29051936f, 0.27649605f, -0.26761386f, 0.27649605f, 0.29051936f, -0.29346457f, -0.26761386f,
			-0.011452743f, 2.4721813f, 0.26761386f, 1.398896f, 0.84967715f, 1.398896f, 0.26761386f, 0.0f, -0.29051936f,
			0.0f, -0.29051936f, 1.398896f, -0.8725826f, 1.398896f, -0.29346457f, 0.8725826f, 0.27649605f, 0.29051936f,
			0.27649605f, 0.8725826f, -0.29346457f, 0.29051936f, -0.29346457f, -0.26761386f, 0.27649605f, -0.84967715f,
			0.27649605f, -0.26761386f, -0.29346457f, -0.84967715f };

	/**
	 * The face index list for the mesh builder. Every entry must stay within the point and texture
	 * lists above, or building the mesh will reference missing data.
	 */
	private int[] indices = new int[] { 0, 0, 1, 1, 2, 2, 1, 1, 0, 0, 3, 3, 4, 4, 5, 5, 6, 6, 5, 5, 4, 4, 7, 7, 8, 8, 9,
			9, 10, 10, 9, 9, 8, 8, 11, 11, 12, 12, 13, 13, 14, 14, 13, 13, 12, 12, 15, 15, 16, 16, 17, 17, 18, 18, 17,
			17, 16, 16, 19, 19, 19, 19, 16, 16, 20, 20, 19, 19, 20, 20, 21, 21, 19, 19, 22, 22, 17, 17, 23, 23, 24, 24,
			25, 25, 24, 24, 23, 23, 26, 26, 27, 27, 28, 28, 29, 29, 28, 28, 27, 27, 30, 30, 30, 30, 27, 27, 31, 31, 31,
			31, 27, 27, 32, 32, 32, 32, 27, 27, 33, 33, 34, 34, 35, 35, 36, 36, 35, 35, 34, 34, 37, 37, 38, 38, 39, 39,
			40, 40, 39, 39, 38, 38, 41, 41 };

	public MeshBasedArrow(PositionMarkerConnector connector, double size, Color colour, Transform... transforms) {
		super(connector, size, colour, transforms);
	}

	@Override
	protected float[] getVertices() {
		return vertices;
	}

	@Override
	protected float[] getTextureCoords() {
		return textureCoords;
	}

	@Override
	protected int[] getIndices() {
		return indices;
	}

	@Override
	protected void translateObjects(Point3D origin) {
		// Uses container, so this must only run after setContainer has assigned it, which the base
		// class guarantees by assigning before initObjects.
		container.setTranslateX(origin.getX());
		container.setTranslateY(origin.getY());
		// The arrow is moved back along z by a distance proportional to its size. For example,
		// size 2 and origin z 10 give a translate z of 10 - 11 = -1.
		container.setTranslateZ(origin.getZ() - 5.5 * size);
	}

	@Override
	protected void scaleObjects(Scale scale) {
		// A temporary Scale is used only to combine the incoming factors with size. Its getMxx,
		// getMyy and getMzz read back those products.
		Scale arrowScale = new Scale();
		arrowScale.setX(scale.getX() * size);
		arrowScale.setY(scale.getY() * size);
		arrowScale.setZ(scale.getZ() * size);

		// The container is scaled to half of the combined factor. The base class passes a unit
		// Scale, so size 4 gives 2 on every axis.
		container.setScaleX(arrowScale.getMxx() * 0.5);
		container.setScaleY(arrowScale.getMyy() * 0.5);
		container.setScaleZ(arrowScale.getMzz() * 0.5);
	}
}
