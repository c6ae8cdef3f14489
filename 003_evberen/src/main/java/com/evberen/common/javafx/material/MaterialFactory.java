package com.evberen.common.javafx.material;

import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;

/**
 * Creates the materials of the 3D scene.
 */
public final class MaterialFactory {

	/** Diffuse colour of a material made without one. */
	public static final Color DEFAULT_COLOR = Color.LIGHTGRAY;

	private MaterialFactory() {
	}

	/**
	 * A material of the default colour.
	 */
	public static PhongMaterial createPhongMaterial() {
		return createPhongMaterial(DEFAULT_COLOR);
	}

	/**
	 * A material of the given colour (the default colour for null, e.g. a zone without a colour of its own); the
	 * highlight is a lighter tone of it, so that surfaces do not shine white.
	 */
	public static PhongMaterial createPhongMaterial(Color color) {
		if (color == null) {
			color = DEFAULT_COLOR;
		}
		// A new material is made on each call, so changing one leaves the others unchanged.
		PhongMaterial material = new PhongMaterial(color);
		// The tone is taken after the null check, so a null colour gets the default colour's
		// lighter tone.
		material.setSpecularColor(color.brighter());
		return material;
	}
}
