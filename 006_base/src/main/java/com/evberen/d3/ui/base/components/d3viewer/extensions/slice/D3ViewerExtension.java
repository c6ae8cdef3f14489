/*
 * Base for viewer extensions that need the D3-specific viewer. setViewer keeps the viewer only
 * when it is a D3Viewer, and getViewer overrides the inherited getter with a D3Viewer return type,
 * so subclasses use it without casting.
 */
package com.evberen.d3.ui.base.components.d3viewer.extensions.slice;

import com.evberen.common.javafx.components.fxviewer.FXViewer;
import com.evberen.common.javafx.components.fxviewer.FXViewerExtension;
import com.evberen.d3.ui.base.components.d3viewer.D3Viewer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class D3ViewerExtension extends FXViewerExtension {

	private static final Logger LOGGER = LoggerFactory.getLogger(D3ViewerExtension.class);

	private D3Viewer viewer;

	public void setViewer(FXViewer viewer) {

		// only D3Viewer instances are accepted; anything else is logged and ignored
		if (viewer instanceof D3Viewer d3Viewer) {
			this.viewer = d3Viewer;
		} else {
			LOGGER.warn("Incompatible types: expected instance of {} but got {}",
				 D3Viewer.class.getCanonicalName(), viewer.getClass().getCanonicalName());
		}

	}

	@Override
	protected D3Viewer getViewer() {
		// Stays null until setViewer receives a D3Viewer, even if an incompatible viewer was
		// offered first.
		return viewer;
	}

}
