/*
 * Sets up a 3D viewer with balanced antialiasing and a fixed coordinate transform. The transform
 * joins a 90 degree rotation about X with a -90 degree rotation about Z, and both go to the
 * FXViewer constructor.
 */
package com.evberen.d3.ui.base.components.d3viewer;

import com.evberen.common.javafx.components.fxviewer.FXViewer;

import javafx.scene.SceneAntialiasing;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;

/**
 * D3Viewer is the 3D viewer which defines 3D coordinate system.
 *
 */
public class D3Viewer extends FXViewer
{
	private static final Transform D3_COORDS_TRANSFORMATION = new Rotate(90, Rotate.X_AXIS).createConcatenation(new Rotate(-90, Rotate.Z_AXIS));

	public D3Viewer()
	{
		super(SceneAntialiasing.BALANCED, D3_COORDS_TRANSFORMATION);
	}
}
