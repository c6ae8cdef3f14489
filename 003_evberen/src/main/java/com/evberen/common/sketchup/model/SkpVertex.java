/*
 * Presents a SketchUp vertex as an entity and reads its position. SkpLoop produces these through
 * the package-private constructor.
 */
package com.evberen.common.sketchup.model;

import static com.evberen.common.sketchup.util.SketchupUtils.isOK;
import static org.bytedeco.javacpp.sketchup.*;

public class SkpVertex extends SkpEntity {

	private final SUVertexRef suVertexRef;

	SkpVertex(SUVertexRef suVertexRef) {
		this.suVertexRef = new SUVertexRef(suVertexRef);
	}

	@Override
	protected SUEntityRef getSuEntityRef() {
		return SUVertexToEntity(suVertexRef);
	}
	
	SUVertexRef getSuVertexRef() {
		return suVertexRef;
	}

	/**
	 * Returns null if the SDK cannot read the vertex position.
	 */
	public SkpPoint3D getPosition() {
		SkpPoint3D point = null;
		SUPoint3D suPoint3D = new SUPoint3D();
		if (isOK(SUVertexGetPosition(suVertexRef, suPoint3D))) {
			point = new SkpPoint3D(suPoint3D);
		}
		return point;
	}
}
