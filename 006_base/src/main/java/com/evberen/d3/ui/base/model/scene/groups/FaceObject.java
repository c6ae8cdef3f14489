/*
 * Represents a Face as a meshed group whose main mesh is a FaceMeshObject built from the same
 * material map. The connect and disconnect hooks do nothing.
 */
package com.evberen.d3.ui.base.model.scene.groups;

import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;
import com.evberen.d3.ui.base.model.scene.physical.FaceMeshObject;
import com.evberen.d3.ui.base.model.selection.Selectable;

import java.util.Map;

import javafx.scene.paint.Material;

public class FaceObject extends AbstractMeshedGroupObject<FaceMeshObject, Face> implements Selectable {

	public FaceObject(Face face, Map<RenderMode, Material> materialMap) {
		super(face, materialMap);

		// Runs inside the constructor, so getMainMesh is non-null right after construction.
		setMainMesh(new FaceMeshObject(face, materialMap));
	}
	
	@Override
	public void connectModelObject() {
		
	}

	@Override
	public void disconnectModelObject() {

	}
}
