package com.evberen.d3.ui.base.actions.view;

import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerFrontViewAction;
import com.evberen.d3.ui.base.model.ViewMode;

/**
 * {@link MainViewerFrontViewAction} implements the front view action for the
 * main 3D viewer. In this action the camera is moved into front view.
 */
public class MainViewerFrontViewAction extends ViewerFrontViewAction {

    public MainViewerFrontViewAction() {
        super("MainViewerFrontViewAction");
    }

    @Override
    protected boolean evaluateDisabled() {
        boolean disabled = super.evaluateDisabled();
        // Front view is unavailable in SLICE mode; the base-class conditions still apply first.
        disabled = disabled || uiModel.getViewMode() == ViewMode.SLICE;
        return disabled;
    }
}
