/*
 * Presents a SketchUp material as an entity and exposes its name and color through SDK calls on
 * the stored ref.
 */
package com.evberen.common.sketchup.model;

import static com.evberen.common.sketchup.util.SketchupUtils.isOK;
import static org.bytedeco.javacpp.sketchup.*;

import com.evberen.common.sketchup.util.SketchupUtils;

public class SkpMaterial extends SkpEntity {

	private final SUMaterialRef suMaterialRef;

	SkpMaterial(SUMaterialRef suMaterialRef) {
		this.suMaterialRef = new SUMaterialRef(suMaterialRef);
	}

	@Override
	protected SUEntityRef getSuEntityRef() {
		return SUMaterialToEntity(suMaterialRef);
	}
	
	SUMaterialRef getSuMaterialRef() {
		return suMaterialRef;
	}

	public String getName() {
		return SketchupUtils.getString(suStringRef -> SUMaterialGetName(suMaterialRef, suStringRef));
	}

	/**
	 * Returns null when the color cannot be read.
	 */
	public SkpColor getColor() {
		SkpColor color = null;
		SUColor suColor = new SUColor();
		if (isOK(SUMaterialGetColor(suMaterialRef, suColor))) {
			color = new SkpColor(suColor);
		}
		return color;
	}
}
