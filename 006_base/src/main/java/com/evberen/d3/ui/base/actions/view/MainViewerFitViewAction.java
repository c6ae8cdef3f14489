package com.evberen.d3.ui.base.actions.view;

import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerFitViewAction;

/**
 * {@link MainViewerFitViewAction} implements the FitView action
 * for the main 3D viewer. In this action, the main viewer is fit into the
 * viewer area for all visible objects.
 */
public class MainViewerFitViewAction extends ViewerFitViewAction {
    
    /**
     * The fixed id distinguishes this main-viewer action from other viewers' fit-view actions.
     */
    public MainViewerFitViewAction() {
        super("MainViewerFitViewAction");
    }
}
