package com.evberen.d3.ui.base.model.scene.groups;

import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.services.venue.QuadFaceService;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;

import java.util.List;
import java.util.Map;

import javafx.geometry.Point3D;
import javafx.scene.paint.Material;
import javafx.scene.shape.TriangleMesh;

/**
 * A quad face: its mesh is built from the four vertices of the face (front left, front right, back
 * right, back left); the position marker sits at the world origin point of the face. A vertex change
 * makes the venue renderer replace the whole object while the face is still raising the event, so
 * no subtree listener is added to the face here.
 */
public class QuadFaceObject extends FaceObject {

	private final QuadFaceService quadFaceService;
	/**
	 * The face's own changes only lay out again, which moves the marker. A vertex change replaces
	 * the whole object, as the class comment says.
	 */
	private final PropertyChangedListener faceListener = args -> requestLayout();

	public QuadFaceObject(QuadFace face, Map<RenderMode, Material> materialMap, QuadFaceService quadFaceService) {
		super(face, materialMap);
		this.quadFaceService = quadFaceService;
		updateMesh();
	}

	@Override
	public QuadFace getModelObject() {
		return (QuadFace) super.getModelObject();
	}

	@Override
	public void connectModelObject() {
		getModelObject().addEntityChangedListener(faceListener);
		// The vertices may have changed while the object was disconnected, so the mesh is built
		// again.
		updateMesh();
	}

	@Override
	public void disconnectModelObject() {
		// The renderer drops this object for good, so its marker leaves the markers group too.
		clearPositionMarker();
		getModelObject().removeEntityChangedListener(faceListener);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		Point origin = quadFaceService.getWorldOriginPosition(getModelObject());
		layoutPositionMarker(new Point3D(origin.getX(), origin.getY(), origin.getZ()));
	}

	/**
	 * Two triangles over the four vertices, for both sides.
	 */
	private void updateMesh() {
		List<Vertex> vertices = getModelObject().getChildren();
		TriangleMesh mesh = new TriangleMesh();
		// There is one texture coordinate, (0, 0); every face corner refers to index 0.
		mesh.getTexCoords().addAll(0, 0);
		for (Vertex vertex : vertices) {
			mesh.getPoints().addAll((float) vertex.getX(), (float) vertex.getY(), (float) vertex.getZ());
		}
		// With fewer than four vertices the mesh has points but no faces, so nothing is drawn.
		if (vertices.size() >= 4) {
			// Corners 0, 1, 2 and 0, 2, 3 form the quad. The next line repeats them in the reverse
			// winding, so the face shows from both sides.
			mesh.getFaces().addAll(0, 0, 1, 0, 2, 0, 0, 0, 2, 0, 3, 0);
			mesh.getFaces().addAll(0, 0, 2, 0, 1, 0, 0, 0, 3, 0, 2, 0);
		}
		getMainMesh().setMesh(mesh);
		// Lays out again so the position marker follows the new vertices.
		requestLayout();
	}
}
