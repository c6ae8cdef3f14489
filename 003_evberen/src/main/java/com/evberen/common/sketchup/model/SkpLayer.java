/*
 * Presents a SketchUp layer as an entity. It reads the layer's name, visibility and material
 * through SDK calls on the stored ref, and model creation and SkpModel.addLayer use that ref
 * through the package-private getter.
 */
package com.evberen.common.sketchup.model;

import static com.evberen.common.sketchup.util.SketchupUtils.isOK;
import static org.bytedeco.javacpp.sketchup.*;

import com.evberen.common.sketchup.util.SketchupUtils;

import org.bytedeco.javacpp.BoolPointer;

public class SkpLayer extends SkpEntity {

	private final SULayerRef suLayerRef;

	SkpLayer(SULayerRef suLayerRef) {
		this.suLayerRef = new SULayerRef(suLayerRef);
	}

	@Override
	protected SUEntityRef getSuEntityRef() {
		return SULayerToEntity(suLayerRef);
	}

	SULayerRef getSuLayerRef() {
		return suLayerRef;
	}

	public String getName() {
		return SketchupUtils
				.getString(suStringRef -> SULayerGetName(suLayerRef, suStringRef));
	}

	/**
	 * Returns false both for a hidden layer and when the visibility query fails, so a caller
	 * cannot tell the two apart.
	 */
	public boolean isVisible() {
		BoolPointer visible = new BoolPointer(0);
		if (isOK(SULayerGetVisibility(suLayerRef, visible))) {
			return visible.get();
		}
		return false;
	}

	/**
	 * Returns null if the SDK reports no readable material.
	 */
	public SkpMaterial getMaterial() {
		SkpMaterial material = null;
		SUMaterialRef suMaterialRef = new SUMaterialRef();
		if (isOK(SULayerGetMaterial(suLayerRef, suMaterialRef))) {
			material = new SkpMaterial(suMaterialRef);
		}
		return material;
	}
}
