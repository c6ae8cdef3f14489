package com.evberen.d3.ui.base.model.scene.base;

import java.util.Set;

/**
 * Objects inheriting this interface keep a set of render modes that can be
 * added and removed at runtime.
 */
public interface ExtraRenderedObject {

///////////////////////////////////////////////////////////////////////////
// RENDER MODE

	public Set<RenderMode> getCurrentRenderModes();

	/**
	 * Adding a mode that is already present is meant to have no further effect.
	 */
	public void addRenderMode(RenderMode mode);

	/**
	 * Removing a mode that is not present is meant to have no effect.
	 */
	public void removeRenderMode(RenderMode mode);
}
