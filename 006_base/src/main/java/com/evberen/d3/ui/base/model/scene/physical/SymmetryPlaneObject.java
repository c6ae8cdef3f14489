package com.evberen.d3.ui.base.model.scene.physical;

import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;
import com.evberen.d3.ui.base.model.selection.Selectable;

import java.util.Map;

import javafx.scene.paint.Material;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * A symmetry plane shown as a vertical rectangle: it starts at the plane's start point (its local
 * origin, at floor level), runs along the plane's direction for the set length and rises to the set
 * height. The renderer sizes it and shifts it (translate X/Y) to cover the venue.
 */
public class SymmetryPlaneObject extends AbstractPhysicalObject<SymmetryPlane> implements Selectable {

	private final Translate startPoint = new Translate();
	private final Rotate direction = new Rotate(0, Rotate.Z_AXIS);
	private final PropertyChangedListener planeListener = args -> updatePlacement();

	private float length = 1;
	private float height = 1;

	public SymmetryPlaneObject(SymmetryPlane symmetryPlane, Map<RenderMode, Material> materialMap) {
		super(symmetryPlane, materialMap);
		// The translate comes first in the list, so the rotation turns the plane about its start
		// point, not about the venue origin.
		getTransforms().setAll(startPoint, direction);
		// No culling, so the plane can be seen from both sides.
		setCullFace(CullFace.NONE);
		Material normal = materialMap.get(RenderMode.NORMAL);
		if (normal != null) {
			setMaterial(normal);
		}
		updatePlacement();
		updateMesh();
	}

	/**
	 * The setters only rebuild the mesh; the placement is left as it is.
	 */
	public void setLength(float length) {
		this.length = length;
		updateMesh();
	}

	public void setHeight(float height) {
		this.height = height;
		updateMesh();
	}

	@Override
	public void connectModelObject() {
		getModelObject().addEntityChangedListener(planeListener);
		updatePlacement();
	}

	@Override
	public void disconnectModelObject() {
		getModelObject().removeEntityChangedListener(planeListener);
	}

	private void updatePlacement() {
		startPoint.setX(getModelObject().getStartPointX());
		startPoint.setY(getModelObject().getStartPointY());
		// Rotate takes the angle in degrees about Z, so the model direction is used as degrees.
		direction.setAngle(getModelObject().getDirection());
	}

	/**
	 * Two triangles spanning (0, 0, 0) to (length, 0, height), front and back.
	 */
	private void updateMesh() {
		TriangleMesh mesh = new TriangleMesh();
		// The corners are the start at the floor, the end at the floor, the end at the top and the
		// start at the top. y stays 0, so the rectangle lies in the local XZ plane.
		mesh.getPoints().addAll(0, 0, 0, length, 0, 0, length, 0, height, 0, 0, height);
		mesh.getTexCoords().addAll(0, 0);
		// The second line gives the same triangles in the reverse winding, so both faces exist.
		mesh.getFaces().addAll(0, 0, 1, 0, 2, 0, 0, 0, 2, 0, 3, 0);
		mesh.getFaces().addAll(0, 0, 2, 0, 1, 0, 0, 0, 3, 0, 2, 0);
		setMesh(mesh);
	}
}
