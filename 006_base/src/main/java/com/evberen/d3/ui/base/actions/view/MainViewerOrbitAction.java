package com.evberen.d3.ui.base.actions.view;

import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerOrbitAction;
import com.evberen.d3.ui.base.model.ViewMode;

/**
 * This action initiates the mouse behaviours on the
 * main 3D viewer for orbiting and panning.
 */
public class MainViewerOrbitAction extends ViewerOrbitAction {
    
    public MainViewerOrbitAction() {
        super("MainViewerOrbitAction");
    }
    
    @Override
    protected boolean evaluateDisabled() {
        boolean disabled = super.evaluateDisabled();
        // Orbiting and panning are disabled in SLICE mode, on top of the base-class conditions.
        disabled = disabled || uiModel.getViewMode() == ViewMode.SLICE;
        return disabled;
    }
}
