/*
 * Enumerates the two venue render mode constants, LAYER and SURFACE.
 */
package com.evberen.d3.ui.base.model.scene.base;

public enum VenueRenderMode {
	LAYER,
	SURFACE
}
