package com.evberen.common.javafx.components.fxviewer;

import javafx.scene.Node;

/**
 * An extension adds content (3D or 2D overlay) to an {@link FXViewer}. The owner sets the viewer,
 * then calls {@link #init()}; {@link #dispose()} removes what the extension added.
 */
public abstract class FXViewerExtension {

	/**
	 * Builds the content of the extension in the viewer.
	 */
	public abstract void init();

	/**
	 * Removes the content of the extension from the viewer.
	 */
	public abstract void dispose();

	/**
	 * @return the viewer this extension works on
	 */
	protected abstract FXViewer getViewer();

	/**
	 * Adds nodes to the 2D overlay of the viewer.
	 */
	protected void addOverlay2DNodes(Node... nodes) {
		// getViewer() is called on each use, so the owner must set the viewer before init() adds
		// any overlay nodes.
		getViewer().addOverlay2DNodes(nodes);
	}

	/**
	 * Removes nodes from the 2D overlay of the viewer.
	 */
	protected void removeOverlay2DNodes(Node... nodes) {
		getViewer().removeOverlay2DNodes(nodes);
	}
}
